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
	 * True only when name, desc and className compare equal and type matches. The three strings
	 * must be non-null.
	 */
	boolean sameAs(ReqList cmpItem) {
			if(name.compareTo(cmpItem.name) != 0) return false;
			if(desc.compareTo(cmpItem.desc) != 0) return false;
			if(className.compareTo(cmpItem.className) != 0) return false;
			return type == cmpItem.type;
	}
}

// end of ReqList class
