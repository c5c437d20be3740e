/*
 * Returns the model's classes as two unmodifiable lists: 24 element classes, each assignable to
 * ManagedElement, and 5 association classes extending AssociationClass. The lists are fixed in
 * code, so a new model class is known to the callers of these methods only once it is added here.
 */
package com.fennerix.cim;

import com.fennerix.cim.application.deploymentmodel.SoftwareElement;
import com.fennerix.cim.core.capabilities.Capabilities;
import com.fennerix.cim.core.capabilities.EnabledLogicalElementCapabilities;
import com.fennerix.cim.core.collection.Collection;
import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.coreelements.HostedDependency;
import com.fennerix.cim.core.coreelements.LogicalElement;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.service.SAPAvailableForElement;
import com.fennerix.cim.core.service.Service;
import com.fennerix.cim.core.settings.SettingData;
import com.fennerix.cim.core.statistics.StatisticalData;
import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.cim.device.protocolcontroller.ProtocolController;
import com.fennerix.cim.device.protocolcontroller.ProtocolControllerForUnit;
import com.fennerix.cim.device.protocolcontroller.SCSIProtocolController;
import com.fennerix.cim.device.storageextents.StorageVolume;
import com.fennerix.cim.device.storageservices.AllocatedFromStoragePool;
import com.fennerix.cim.device.storageservices.StoragePool;
import com.fennerix.cim.device.storageservices.StorageSetting;
import com.fennerix.cim.interop.CIMOMStatisticalData;
import com.fennerix.cim.interop.ObjectManager;
import com.fennerix.cim.network.protocolendpoints.SCSIProtocolEndpoint;
import com.fennerix.cim.system.fileelements.CIFSShare;
import com.fennerix.cim.system.fileelements.FileShare;
import com.fennerix.cim.system.fileelements.NFSShare;
import com.fennerix.cim.system.systemelements.ComponentCS;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.privilege.Privilege;
import com.fennerix.model.AssociationClass;

import java.util.List;

/**
 * Every class of the model.
 */
public class ModelSummary {
	/**
	 * Each class in this list comes after its own superclass. ManagedElement, LogicalElement,
	 * Capabilities, Collection, Service, SettingData, StatisticalData and ProtocolController are
	 * abstract, so reflective construction of those throws InstantiationException.
	 */
	public static List<Class<? extends ManagedElement>> elementClasses() {
		return List.of(ManagedElement.class,
				LogicalElement.class,
				SoftwareElement.class,
				StorageExtent.class,
				StoragePool.class,
				ProtocolController.class,
				SCSIProtocolEndpoint.class,
				ComputerSystem.class,
				FileShare.class,
				Service.class,
				StorageVolume.class,
				SCSIProtocolController.class,
				CIFSShare.class,
				NFSShare.class,
				ObjectManager.class,
				Capabilities.class,
				Collection.class,
				SettingData.class,
				StatisticalData.class,
				Privilege.class,
				EnabledLogicalElementCapabilities.class,
				ConcreteCollection.class,
				StorageSetting.class,
				CIMOMStatisticalData.class);
	}

	/**
	 * ModelClasses.getAssociationClassByName scans this list by simple name, so an association
	 * class left out here cannot be found by name. Each class listed declares the (ManagedElement,
	 * ManagedElement) constructor that addOutAssociation looks up by reflection.
	 */
	public static List<Class<? extends AssociationClass>> associationClasses() {
		return List.of(HostedDependency.class,
				SAPAvailableForElement.class,
				ProtocolControllerForUnit.class,
				AllocatedFromStoragePool.class,
				ComponentCS.class);
	}
}
