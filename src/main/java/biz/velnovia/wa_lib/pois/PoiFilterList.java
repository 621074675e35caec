/*
 * Plain list of POI filters; the service rebuilds it from each filters reply and keeps the
 * selected filter as an index into it.
 */
package biz.velnovia.wa_lib.pois;

import java.util.ArrayList;

public class PoiFilterList extends ArrayList<PoiFilter> {
	private static final long serialVersionUID = 1L;
}
