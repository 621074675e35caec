package biz.velnovia.wa_lib.pois;

import android.location.Location;

import com.talbetro.utils.Orientation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PoiList extends ArrayList<Poi> {
	private static final long serialVersionUID = 1L;

	/** nearest first; POIs without a reference go last */
	private static final Comparator<Poi> BY_DISTANCE = new Comparator<Poi>() {
		@Override
		public int compare(Poi a, Poi b) {
			if (a.getIsReferenced() != b.getIsReferenced()) {
				return a.getIsReferenced() ? -1 : 1;
			}
			return Float.compare(a.getDistanceFromRef(), b.getDistanceFromRef());
		}
	};

	/**
	 * The POI with that id, or null.
	 */
	public Poi findById(int id) {
		for (int i = 0; i < size(); i++) {
			if (get(i).getId() == id) {
				return get(i);
			}
		}
		return null;
	}

	/**
	 * Distances and directions from ref, then the list sorted nearest first.
	 */
	public void setReference(Location ref, Orientation orientation) {
		for (int i = 0; i < size(); i++) {
			get(i).setReference(ref, orientation);
		}
		Collections.sort(this, BY_DISTANCE);
	}
}
