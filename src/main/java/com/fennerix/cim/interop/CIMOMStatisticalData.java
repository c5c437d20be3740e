/*
 * Concrete StatisticalData adding no members; constructing one adds it to the given model.
 */
package com.fennerix.cim.interop;

import com.fennerix.cim.core.statistics.StatisticalData;
import com.fennerix.model.ModelInstance;

public class CIMOMStatisticalData extends StatisticalData {
	public CIMOMStatisticalData(ModelInstance model) {
		super(model);
	}
}
