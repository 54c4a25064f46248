/*
 * Pairs a model object with a string, with both values passed to the Pair constructor.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.model.ModelObject;
import com.ralnoro.dm.model.util.Pair;

public class ModelResult extends Pair<ModelObject,String>{
	public ModelResult() {
	}

	public ModelResult(ModelObject first, String second) {
		super(first, second);
	}
}
