/*
 * Holds a shared swipe threshold and enums, three of which convert to and from integer codes.
 */
package valneria.config;

public class Config {
	
	/**
	 * Public and mutable, so any code can change the threshold for all readers.
	 */
	public static float swipeThreshold = 5;
	
	public enum EHandler {
		FAIL(0), SUCCESS(1), EXCEPTION(2);

		private int _value;

		EHandler(int Value) {
			this._value = Value;
		}

		public int getValue() {
			return _value;
		}

		/**
		 * Scans the values linearly and returns null for an unknown code, so fromInt(5) yields
		 * null.
		 */
		public static EHandler fromInt(int value) {
			for (EHandler v : EHandler.values()) {
				if (v.getValue() == value) {
					return v;
				}
			}
			return null;
		}
	}
	
	public enum ExpenseMode {
		None(0), 
		Out(1), 
		In(2), 
		Trans(3);
		
		private final int value;

		private ExpenseMode(int type) {
			this.value = type;
		}

		public int getValue() {
			return value;
		}
		
		/**
		 * Same lookup as EHandler: fromInt(3) gives Trans, and any code outside 0 to 3 gives null.
		 */
		public static ExpenseMode fromInt(int value) {
			for (ExpenseMode v : ExpenseMode.values()) {
				if (v.getValue() == value) {
					return v;
				}
			}
			return null;
		}
	}
	
	public enum ERecordMode {
		Normal(0), 
		Cycle(1), 
		Templet(2);

		private final int value;

		private ERecordMode(int type) {
			this.value = type;
		}

		public int getValue() {
			return value;
		}
		
		public static ERecordMode fromInt(int value) {
			for (ERecordMode v : ERecordMode.values()) {
				if (v.getValue() == value) {
					return v;
				}
			}
			return null;
		}
	}
	
	public enum ESortMode {
		Normal, 
		Edit
	}
	
	public enum EEditMode {
		Normal, Edit
	}
}
