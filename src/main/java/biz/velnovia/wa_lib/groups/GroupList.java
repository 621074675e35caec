package biz.velnovia.wa_lib.groups;

import java.util.ArrayList;

public class GroupList extends ArrayList<Group> {
	private static final long serialVersionUID = 1L;

	public int countValidGroups() {
		int n = 0;
		for (int i = 0; i < size(); i++) {
			if (get(i).isValid()) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Groups where the user has at least the rights of role.
	 */
	public int countGroupsByRole(int role) {
		int n = 0;
		for (int i = 0; i < size(); i++) {
			if (get(i).isMyRole(role)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Groups where the user has exactly role.
	 */
	public int countGroupsByExactlyRole(int role) {
		int n = 0;
		for (int i = 0; i < size(); i++) {
			if (get(i).getRole() == role) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The index-th (from 0) group where the user has at least the rights of role, or null.
	 */
	public Group getByIndexedRole(int role, int index) {
		int n = 0;
		for (int i = 0; i < size(); i++) {
			if (get(i).isMyRole(role)) {
				if (n == index) {
					return get(i);
				}
				n++;
			}
		}
		return null;
	}

	/**
	 * True when every group is searched (also when there is none).
	 */
	public boolean isSearchInAll() {
		for (int i = 0; i < size(); i++) {
			if (!get(i).isSearchIn()) {
				return false;
			}
		}
		return true;
	}
}
