/*
 * Orders camera entries by name, ignoring case, for the list sort.
 */
package by.draralor.grabber.mix;

import by.draralor.grabber.mix.camera.CameraEntry;

import java.util.Comparator;

class CameraNameComparator implements Comparator<CameraEntry> {

	final CameraListActivity activity;

	CameraNameComparator(CameraListActivity cameraListActivity) {
		this.activity = cameraListActivity;
	}

	public int compare(CameraEntry a, CameraEntry b) {

		String name1 = "";
		String name2 = "";

		// If either entry or either name is null, both names stay empty, so the pair compares as
		// equal (0).
		if (a != null && b != null && a.getName() != null
				&& b.getName() != null) {

			name1 = a.getName();
			name2 = b.getName();
		}

		return name1.compareToIgnoreCase(name2);
	}

}
