/*
 * Checks the element model: associations seen from both ends, element lookup by InstanceID with
 * the lookup cache on and off, and properties found through a model class's setters. Elements are
 * created inside a model instance and given ids with withId before use.
 */
package com.fennerix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fennerix.cim.core.coreelements.HostedDependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.device.storageextents.StorageVolume;
import com.fennerix.cim.device.storageservices.AllocatedFromStoragePool;
import com.fennerix.cim.device.storageservices.StoragePool;
import com.fennerix.cim.system.systemelements.ComputerSystem;

import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ModelTest {
	/**
	 * Sets the id and returns the same element, so creating and naming stay on one line.
	 */
	private static <T extends ManagedElement> T withId(T element, String id) {
		element.setInstanceID(id);
		return element;
	}

	@Test
	public void associationsAreSeenAtBothEndsAndGoWithARemovedElement() throws Exception {
		CachingModelInstanceImpl model = new CachingModelInstanceImpl(true);
		ComputerSystem cs = withId(new ComputerSystem(model), "cs");
		StoragePool pool = withId(new StoragePool(model), "pool");
		StorageVolume vol = withId(new StorageVolume(model), "vol");
		// The pool is the first end and the volume the other.
		AllocatedFromStoragePool allocated = pool.addOutAssociation(vol, AllocatedFromStoragePool.class);
		// cs becomes the first end, with the pool as the dependent.
		HostedDependency hosted = cs.assocAddHostedDependencyDependent(pool);

		assertSame(pool, allocated.getFirst());
		assertSame(vol, allocated.getOtherEnd(pool));
		assertSame(pool, allocated.getOtherEnd(vol));
		// A non-member end has no other end, so the result is null.
		assertNull(allocated.getOtherEnd(cs));
		assertSame(cs, hosted.getFirst());
		// An element sees every association it is an end of, whichever end it is.
		assertEquals(Set.of(allocated, hosted), pool.getAssociations());
		assertEquals(Set.of(allocated), vol.getAssociations(AllocatedFromStoragePool.class));
		assertEquals(Set.of(hosted), pool.getAssociations(HostedDependency.class));
		assertTrue(vol.getAssociations(HostedDependency.class).isEmpty());

		// Removing the pool also drops both its associations from cs and vol, and takes it out of
		// the id lookup.
		model.removeElement(pool);
		assertEquals(Set.of(cs, vol), model.getElements());
		assertTrue(cs.getAssociations().isEmpty());
		assertTrue(vol.getAssociations().isEmpty());
		assertNull(model.getElement("pool"));
	}

	@Test
	public void elementsAreFoundByInstanceIdWithAndWithoutTheLookupCache() {
		// The same checks run with the lookup cache on and off; results must not differ.
		for (boolean caching : new boolean[] { true, false }) {
			CachingModelInstanceImpl model = new CachingModelInstanceImpl(caching);
			StorageVolume vol = withId(new StorageVolume(model), "vol");
			assertSame(vol, model.getElement("vol"));
			assertSame(vol, model.getElement(StorageVolume.class, "vol"));
			// A lookup by class returns null when the id exists but under another type.
			assertNull(model.getElement(StoragePool.class, "vol"));
			assertNull(model.getElement("other"));

			// freeMemory leaves the elements and their lookup by id intact.
			model.freeMemory();
			assertEquals(Set.of(vol), model.getElements());
			assertSame(vol, model.getElement("vol"));
		}
	}

	/**
	 * Its only property is a List<Long>, so the element type can be read from the setter's generic
	 * parameter.
	 */
	public static class Tagged {
		public void setTags(List<Long> tags) {
		}
	}

	@Test
	public void propertiesAreTheSettersOfTheModelClass() {
		assertEquals(String.class, ModelUtil.getPropertyType(StorageVolume.class, "elementName"));
		// No setter for deviceID exists, so the type is null.
		assertNull(ModelUtil.getPropertyType(StorageVolume.class, "deviceID"));
		// caption is not a generic type, so there is no element type to return.
		assertNull(ModelUtil.getGenericPropertyType(StorageVolume.class, "caption"));
		assertEquals(List.class, ModelUtil.getPropertyType(Tagged.class, "tags"));
		assertEquals(Long.class, ModelUtil.getGenericPropertyType(Tagged.class, "tags"));
		// HostedDependency has no association property named antecedent under this lookup.
		assertNull(ModelUtil.getAssocPropertyType(HostedDependency.class, "antecedent"));

		StorageVolume vol = new StorageVolume(new ModelInstanceImpl());
		// setProperty goes through the setter of the same name, as getCaption then shows.
		vol.setProperty("caption", "LUN");
		assertEquals("LUN", vol.getCaption());
		try {
			// A name with no setter is refused with IllegalArgumentException rather than ignored.
			vol.setProperty("deviceID", "vol1");
			fail("a property the class lacks is refused");
		} catch (IllegalArgumentException expected) {
		}
	}
}
