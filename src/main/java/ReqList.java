public class ReqList {
	String name;
	String desc;
	String className;
	int type;

	ReqList(String name, String desc,
				String className, int type) {
			this.name = name;
			this.desc = desc;
			this.className = className;
			this.type = type;
	}
	/**
	 * True only when name, desc and className compare equal and type matches, which is the only
	 * way nCompare reaches 4. The three strings must be non-null.
	 */
	boolean sameAs(ReqList cmpItem) {
			int nCompare = 0;
			if(name.compareTo(cmpItem.name) != 0) return false; nCompare++;
			if(desc.compareTo(cmpItem.desc) != 0) return false; nCompare++;
			if(className.compareTo(cmpItem.className) != 0) return false; nCompare++;
			if(type == cmpItem.type) nCompare++;
			if(nCompare == 4) return true;
			return false;
	}
}

// end of ReqList class
