/*
 * Abstract ManagedElement with no members of its own, extended by CIMOMStatisticalData.
 */
package com.fennerix.cim.core.statistics;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public abstract class StatisticalData extends ManagedElement {
	public StatisticalData(ModelInstance model) {
		super(model);
	}
}
