/* Stand-in for Google+'s PersonBuffer. */
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;

public class PersonBuffer extends ArrayList<Person> {
	public int getCount() {
		return size();
	}

	/**
	 * Here closing only empties the list; the real buffer releases its data.
	 */
	public void close() {
		clear();
	}
}
