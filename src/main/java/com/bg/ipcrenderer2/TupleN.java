/*
 * Holds a fixed array of untyped values and returns one by index, throwing for any index outside
 * the array.
 */
package com.bg.ipcrenderer2;

public class TupleN {

	private Object[] values;
	
	public TupleN(Object... values) { 
		this.values = values;
	}

	public Object getN(int i) throws IndexOutOfBoundsException {
		if( i < 0 || i >= this.values.length) {
			throw new IndexOutOfBoundsException(""+i+" of out of "+this.values.length);
		}
		return this.values[i];
	}

}
