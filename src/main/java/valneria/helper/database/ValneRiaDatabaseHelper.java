/*
 * Creates and manages the SQLite database of a bookkeeping app: on first open it builds seven
 * tables and seeds either Chinese or English default categories, subcategories, accounts, projects
 * and income categories. Seeding in the English or the Chinese branch is chosen by comparing the
 * static database name with a package-dependent English name. Records in rec_table point at
 * categories, subcategories, accounts and projects through text ids, and an i_type of "1" or "2"
 * selects which category tables those ids belong to. Each write method opens the writable
 * database, does one insert, update or delete, and closes it. The delete methods remove matching
 * records from rec_table themselves. getTableCursor and openDatabase keep the database they open
 * in a field, which closeDatabase later closes.
 */
package valneria.helper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.model.TransactionRecord;
import valneria.utils.Logger;

public class ValneRiaDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Static, so every instance shares it; each constructor overwrites this initial value with the
	 * resource name, and onCreate reads it to choose the seed language.
	 */
	public static String databaseName = "valneria_2_db";
	/**
	 * Holds the database last opened by getTableCursor or openDatabase so closeDatabase can close
	 * it; it stays null until one of those runs.
	 */
	private SQLiteDatabase database;
	/**
	 * Kept because onCreate needs the package name, and onCreate runs later, on the first
	 * getReadableDatabase or getWritableDatabase call, not in the constructor.
	 */
	private Context context;
	
	public ValneRiaDatabaseHelper(Context context) {
		// The database file name comes from a string resource and the schema version is 10023; on
		// open SQLiteOpenHelper calls onCreate if the database is new and onUpgrade if the stored
		// version is lower.
		super(context, context.getResources().getString(R.string.database2),
				null, 10023);
		databaseName = context.getResources().getString(R.string.database2);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables must exist before the populate methods run, otherwise every seed insert fails.
		createTables(db);

		// The English database name depends on which app package is running
		String currentDbName = context.getPackageName().equalsIgnoreCase("com.lib.cwmoneyex") ? "valneria_ex2_db_en" : "valneria_2_db_en";
		// Case-insensitive match against the English name; every other name, the Chinese one
		// included, gets the Chinese seed. Example: in package com.lib.cwmoneyex a name of
		// valneria_ex2_db_en seeds English, while valneria_2_db_en there seeds Chinese.
		if(!databaseName.equalsIgnoreCase(currentDbName)){
			Logger.logError("Database Init TW");
			populateChineseData(db);
		} else {
			Logger.logError("Database Init ENG");
			populateEnglishData(db);
		}
	}
	
	/**
	 * Order of inserts matters: in a freshly created table the autoincrement ids start at 1, so
	 * the ten categories get _id 1 to 10, and the kindid values written to kinds_table below point
	 * at those ids.
	 */
	private void populateChineseData(SQLiteDatabase db) {
		// One ContentValues is reused; a key keeps its last value until it is put again or the set
		// is cleared.
		ContentValues cv = new ContentValues();
		
		cv.put("kindtext", "食品酒水");
		// Same as the column default; the pic values k1 to k10 follow category order.
		cv.put("premoney", 0);
		cv.put("pic", "k1");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "居家物業");
		cv.put("premoney", 0);
		cv.put("pic", "k2");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "行車交通");
		cv.put("premoney", 0);
		cv.put("pic", "k3");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "交流通訊");
		cv.put("premoney", 0);
		cv.put("pic", "k4");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "休閒娛樂");
		cv.put("premoney", 0);
		cv.put("pic", "k5");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "進修學習");
		cv.put("premoney", 0);
		cv.put("pic", "k6");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "人情往來");
		cv.put("premoney", 0);
		cv.put("pic", "k7");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "醫療保健");
		cv.put("premoney", 0);
		cv.put("pic", "k8");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "金融保險");
		cv.put("premoney", 0);
		cv.put("pic", "k9");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "其他雜項");
		cv.put("premoney", 0);
		cv.put("pic", "k10");
		db.insert("kind_table", null, cv);
		
		
		// Without this clear, kindtext would go into kinds_table, which has no such column, and
		// SQLiteDatabase.insert would fail and return -1 for every subcategory row.
		cv.clear();
		
		// kindid is put once and carries over to the following inserts until put again, so the
		// next five subcategories all get parent 1.
		cv.put("kindid", 1);
		cv.put("kindstext", "早餐");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "午餐");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "晚餐");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "菸酒茶飲料");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "水果零食");
		db.insert("kinds_table", null, cv);
		
		// Putting a new kindid starts the next group; these three rows belong to category 2. The
		// ten groups hold 41 subcategories in all.
		cv.put("kindid", 2);
		cv.put("kindstext", "日常用品");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "水電瓦斯");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "房租房貸");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindid", 3);
		cv.put("kindstext", "公共交通費");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "計程車費");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "汽機車加油費");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "火車飛機費");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindid", 4);
		cv.put("kindstext", "電話費");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "手機費");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "網路費");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "有線電視費");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindid", 5);
		cv.put("kindstext", "運動健身");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "朋友聚餐");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "休閒玩樂");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "寵物寶貝");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "旅遊度假");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "奢侈敗家");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindid", 6);
		cv.put("kindstext", "書報雜誌");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "上課進修");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "網上學習");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindid", 7);
		cv.put("kindstext", "送禮請客");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "尊親費用");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "慈善捐款");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindid", 8);
		cv.put("kindstext", "生病醫療");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "勞健保費");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "保險費用");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "健康食品");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "美容養生");
		db.insert("kinds_table", null, cv);
		
		
				
		cv.put("kindid", 9);
		cv.put("kindstext", "銀行手續");
		db.insert("kinds_table", null, cv);
				
		cv.put("kindstext", "投資損益");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "分期付款");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "稅捐支出");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "賠償罰款");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindid", 10);
		cv.put("kindstext", "其他支出");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "遺失拾獲");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "呆帳損失");
		db.insert("kinds_table", null, cv);
		
		// Cleared so the subcategory keys kindid and kindstext are not sent to acc_table.
		cv.clear();
		
		cv.put("accText", "現金");
		// Rates are stored as text; two accounts here get "4.6" and "30", and the rest get "1".
		cv.put("accRate", "1");
		cv.put("accNote", "");
		cv.put("accPic", "m1");
		// accInit is put as 0 to override the column default of '1'.
		cv.put("accInit", 0);
		cv.put("accMoney", 0);
		db.insert("acc_table", null, cv);
		
		cv.put("accText", "現金(人民幣)");
		cv.put("accRate", "4.6");
		cv.put("accNote", "");
		cv.put("accPic", "m2");
		cv.put("accInit", 0);
		cv.put("accMoney", 0);
		db.insert("acc_table", null, cv);
		
		cv.put("accText", "現金(美金)");
		cv.put("accRate", "30");
		cv.put("accNote", "");
		cv.put("accPic", "m1");
		cv.put("accInit", 0);
		cv.put("accMoney", 0);
		db.insert("acc_table", null, cv);
		
		cv.put("accText", "銀行簽帳卡");
		cv.put("accRate", "1");
		cv.put("accNote", "");
		cv.put("accPic", "m3");
		cv.put("accInit", 0);
		cv.put("accMoney", 0);
		db.insert("acc_table", null, cv);
		
		cv.put("accText", "金融卡-銀行帳戶");
		cv.put("accRate", "1");
		cv.put("accNote", "");
		cv.put("accPic", "m4");
		cv.put("accInit", 0);
		cv.put("accMoney", 0);
		db.insert("acc_table", null, cv);
		
		cv.put("accText", "悠遊卡");
		cv.put("accRate", "1");
		cv.put("accNote", "");
		cv.put("accPic", "m8");
		cv.put("accInit", 0);
		cv.put("accMoney", 0);
		db.insert("acc_table", null, cv);
		
		// Cleared so account columns are not sent to item_table, which only has itemtext and rev
		// columns.
		cv.clear();
		
		
		// The five projects get _id 1 to 5 in this order.
		cv.put("itemText", "無特別專案");
		db.insert("item_table", null, cv);
		
		cv.put("itemText", "出差");
		db.insert("item_table", null, cv);
		
		cv.put("itemText", "結婚籌備");
		db.insert("item_table", null, cv);
		
		cv.put("itemText", "出國旅遊");
		db.insert("item_table", null, cv);
		
		cv.put("itemText", "百貨周年慶");
		db.insert("item_table", null, cv);
		
		
		// Cleared so the itemText key is not sent to in_kind_table.
		cv.clear();
		
		// The two income categories get _id 1 and 2, which the in_kinds_table rows below use as
		// kindid.
		cv.put("kindtext", "工作收入");
		cv.put("pic", "i1");
		db.insert("in_kind_table", null, cv);
		
		cv.put("kindtext", "其他收入");
		cv.put("pic", "i2");
		db.insert("in_kind_table", null, cv);
		
		
		// Cleared so kindtext and pic are not sent to in_kinds_table.
		cv.clear();
		
		// Four income subcategories go under category 1 and three under category 2.
		cv.put("kindid", 1);
		cv.put("kindstext", "薪水收入");
		db.insert("in_kinds_table", null, cv);
		
		cv.put("kindstext", "利息收入");
		db.insert("in_kinds_table", null, cv);
		
		cv.put("kindstext", "兼職收入");
		db.insert("in_kinds_table", null, cv);
		
		cv.put("kindstext", "獎金收入");
		db.insert("in_kinds_table", null, cv);
		
		cv.put("kindid", 2);
		cv.put("kindstext", "禮金收入");
		db.insert("in_kinds_table", null, cv);
		
		cv.put("kindstext", "意外收入");
		db.insert("in_kinds_table", null, cv);
		
		cv.put("kindstext", "投資收入");
		db.insert("in_kinds_table", null, cv);
	}
	
	/**
	 * Uses the same table layout and kindid grouping as the Chinese seed: 10 categories, 41
	 * subcategories, 5 projects, 2 income categories and 7 income subcategories. Only five
	 * accounts are seeded, all at rate "1".
	 */
	private void populateEnglishData(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		
		cv.put("kindtext", "Food&Drink");
		cv.put("premoney", 0);
		cv.put("pic", "k1");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "Household");
		cv.put("premoney", 0);
		cv.put("pic", "k2");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "Automobile");
		cv.put("premoney", 0);
		cv.put("pic", "k3");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "Communications");
		cv.put("premoney", 0);
		cv.put("pic", "k4");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "Entertainment");
		cv.put("premoney", 0);
		cv.put("pic", "k5");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "Learning");
		cv.put("premoney", 0);
		cv.put("pic", "k6");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "Gifts & Social");
		cv.put("premoney", 0);
		cv.put("pic", "k7");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "Medicare");
		cv.put("premoney", 0);
		cv.put("pic", "k8");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "Finance&Investment");
		cv.put("premoney", 0);
		cv.put("pic", "k9");
		db.insert("kind_table", null, cv);
		
		cv.put("kindtext", "Others");
		cv.put("premoney", 0);
		cv.put("pic", "k10");
		db.insert("kind_table", null, cv);
		
		
		// Cleared for the same reason as in the Chinese seed: kindtext has no column in
		// kinds_table.
		cv.clear();
		
		cv.put("kindid", 1);
		cv.put("kindstext", "Breakfast");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Lunch");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Dinner");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Tea,Drinks");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Fruit&Snacks");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindid", 2);
		cv.put("kindstext", "Daily Use");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Power&Water bill");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Rent&Loan");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindid", 3);
		cv.put("kindstext", "Public transportation");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Taxi");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Car gas");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Train,Air Ticket");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindid", 4);
		cv.put("kindstext", "Communication");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Mobile");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Internet");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Cable TV");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindid", 5);
		cv.put("kindstext", "Sports");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Friends");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Entertainment");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Pets");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Travel");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Luxury");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindid", 6);
		cv.put("kindstext", "Book&Mag.");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Education");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "ELearning");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindid", 7);
		cv.put("kindstext", "Gifts,Social");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Family");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Donation");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindid", 8);
		cv.put("kindstext", "Sick&Medicine");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Medical Insurance");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Insurance");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Health Food");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Beauty Wellness");
		db.insert("kinds_table", null, cv);
		
		
				
		cv.put("kindid", 9);
		cv.put("kindstext", "Bank Fee");
		db.insert("kinds_table", null, cv);
				
		cv.put("kindstext", "Investment");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Installment");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Tax Expense");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Fine");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindid", 10);
		cv.put("kindstext", "Other");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Money Lost");
		db.insert("kinds_table", null, cv);
		
		cv.put("kindstext", "Bad debt");
		db.insert("kinds_table", null, cv);
		
		cv.clear();
		
		cv.put("accText", "CASH");
		cv.put("accRate", "1");
		cv.put("accNote", "");
		// Account pic tags here are m1, m3, m4 and m5, and m5 is used twice.
		cv.put("accPic", "m1");
		cv.put("accInit", 0);
		cv.put("accMoney", 0);
		db.insert("acc_table", null, cv);
		
		cv.put("accText", "Credit Card(VISA)");
		cv.put("accRate", "1");
		cv.put("accNote", "");
		cv.put("accPic", "m3");
		cv.put("accInit", 0);
		cv.put("accMoney", 0);
		db.insert("acc_table", null, cv);
		
		cv.put("accText", "Bank Card(CitiBank)");
		cv.put("accRate", "1");
		cv.put("accNote", "");
		cv.put("accPic", "m4");
		cv.put("accInit", 0);
		cv.put("accMoney", 0);
		db.insert("acc_table", null, cv);
		
		cv.put("accText", "Value Card");
		cv.put("accRate", "1");
		cv.put("accNote", "");
		cv.put("accPic", "m5");
		cv.put("accInit", 0);
		cv.put("accMoney", 0);
		db.insert("acc_table", null, cv);
		
		cv.put("accText", "Value Card(MRT)");
		cv.put("accRate", "1");
		cv.put("accNote", "");
		cv.put("accPic", "m5");
		cv.put("accInit", 0);
		cv.put("accMoney", 0);
		db.insert("acc_table", null, cv);
		
		cv.clear();
		
		cv.put("itemText", "Default");
		db.insert("item_table", null, cv);
		
		cv.put("itemText", "Holiday");
		db.insert("item_table", null, cv);
		
		cv.put("itemText", "Wedding");
		db.insert("item_table", null, cv);
		
		cv.put("itemText", "Travel");
		db.insert("item_table", null, cv);
		
		cv.put("itemText", "Shopping");
		db.insert("item_table", null, cv);
		
		cv.clear();
		
		cv.put("kindtext", "Salary Income");
		cv.put("pic", "i1");
		db.insert("in_kind_table", null, cv);
		
		cv.put("kindtext", "Other Income");
		cv.put("pic", "i2");
		db.insert("in_kind_table", null, cv);
				
		cv.clear();
		
		cv.put("kindid", 1);
		cv.put("kindstext", "Work Income");
		db.insert("in_kinds_table", null, cv);
		
		cv.put("kindstext", "Interest income");
		db.insert("in_kinds_table", null, cv);
		
		cv.put("kindstext", "Parttime Earnings");
		db.insert("in_kinds_table", null, cv);
		
		cv.put("kindstext", "Bonus Income");
		db.insert("in_kinds_table", null, cv);
		
		cv.put("kindid", 2);
		cv.put("kindstext", "Gift Income");
		db.insert("in_kinds_table", null, cv);
		
		cv.put("kindstext", "Other Income");
		db.insert("in_kinds_table", null, cv);
		
		cv.put("kindstext", "Investment Income");
		db.insert("in_kinds_table", null, cv);
	}
	
	/**
	 * Use when create database
	 * @param db the initialized SQLiteDatabase
	 */
	public void createTables(SQLiteDatabase db) {
		// Record table
		db.execSQL("CREATE TABLE rec_table"
				+ " (_id INTEGER primary key autoincrement, i_money text, "
				+ "i_date datetime, i_kind Text, i_kinds Text, i_account Text, i_remark Text, "
				+ " i_item Text, i_create datetime , i_type Text, i_photo Text, "
				+ "i_invoice Text, i_rev1 Text, i_gps Text DEFAULT '', i_rev2 Text  DEFAULT '', "
				+ "i_rev3 TEXT  DEFAULT '', i_rev4 TEXT  DEFAULT '', i_rev5 TEXT  DEFAULT '', "
				+ "i_rev6 TEXT  DEFAULT '', i_rate TEXT  DEFAULT '1')");
		
		// Kind table
		db.execSQL("CREATE TABLE kind_table"
				+ " (_id INTEGER primary key autoincrement,  kindtext text,"
				+ "premoney Integer DEFAULT 0,rate text DEFAULT '1',pic text DEFAULT '', "
				+ "sort Integer DEFAULT 0,rev1 text DEFAULT '', rev2 text DEFAULT '', rev3 text DEFAULT '')");
		
		// Subkind table
		db.execSQL("CREATE TABLE kinds_table"
				+ " (_id INTEGER primary key autoincrement,  kindid INTEGER,"
				+ "kindstext TEXT,premoney Integer DEFAULT 0,rate text DEFAULT '1',pic text DEFAULT '',"
				+ "sort Integer DEFAULT 0,rev1 text DEFAULT '', rev2 text DEFAULT '', rev3 text DEFAULT '')");
		
		// Income kind table
		db.execSQL("CREATE TABLE in_kind_table"
				+ " (_id INTEGER primary key autoincrement,  kindtext text,"
				+ "premoney Integer DEFAULT 0,rate text  DEFAULT '1',pic text  DEFAULT '',"
				+ "sort Integer  DEFAULT 0,rev1 text  DEFAULT '', rev2 text DEFAULT '', rev3 text DEFAULT '')");
		
		// Income subkind table
		db.execSQL("CREATE TABLE in_kinds_table"
				+ " (_id INTEGER primary key autoincrement,  kindid INTEGER,"
				+ "kindstext TEXT,premoney Integer DEFAULT 0,rate text DEFAULT '1',pic text DEFAULT '',"
				+ "sort Integer DEFAULT 0,rev1 text DEFAULT '', rev2 text DEFAULT '', rev3 text DEFAULT '')");
		
		// Account table
		db.execSQL("CREATE TABLE acc_table"
				+ " (_id INTEGER primary key autoincrement,  acctext text,"
				+ "accrate TEXT,accnote TEXT,accmoney TEXT,accsort INTEGER DEFAULT 0,"
				+ "accpic TEXT,accinit TEXT DEFAULT '1',rev1 text DEFAULT '', rev2 text DEFAULT '', rev3 text DEFAULT '')");
		
		// Project table
		db.execSQL("CREATE TABLE item_table"
				+ " (_id INTEGER primary key autoincrement,  itemtext text, rev1 text DEFAULT '', "
				+ "rev2 text  DEFAULT '', rev3 text DEFAULT '')");
	}
	
	/**
	 * Calling this function will drop every table then create new tables.
	 * @param db the initialized SQLiteDatabase
	 */
	public void resetTables(SQLiteDatabase db) {
		
		// IF EXISTS keeps a missing table from raising an error; all seven tables are dropped
		// before createTables rebuilds them.
		db.execSQL("DROP TABLE IF EXISTS rec_table");
		db.execSQL("DROP TABLE IF EXISTS kind_table");
		db.execSQL("DROP TABLE IF EXISTS kinds_table");
		db.execSQL("DROP TABLE IF EXISTS acc_table");
		db.execSQL("DROP TABLE IF EXISTS item_table");
		db.execSQL("DROP TABLE IF EXISTS in_kind_table");
		db.execSQL("DROP TABLE IF EXISTS in_kinds_table");
		
		// The tables come back empty because the seed methods are not called here.
		createTables(db);
		
	}

	/**
	 * Called when the stored version is lower than 10023; the body changes no tables and no rows.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * @return Cursor which contains all rows of the given table
	 */
	public Cursor getTableCursor(String tableName) {
		// The database is stored in the field, and the returned cursor keeps reading from it, so
		// the caller must close the cursor before calling closeDatabase.
		database = this.getReadableDatabase();
		return database.query(tableName, null, null, null, null, null, null);
	}
	
	/**
	 * Get a database which is opened
	 */
	public SQLiteDatabase openDatabase(){
		// Same field as getTableCursor; the caller can close it through closeDatabase.
		database = this.getReadableDatabase();
		return database;
	}

	/**
	 * Writes a record with i_type "1" and returns its new _id, or -1 if SQLite rejects the row.
	 */
	public long insertRecord(String money, String s_date, String kind,
			String subkind, String account, String remark, String item,
			String create_date, String photo, String invoice, String gps,
			String rev3, String rev1, String rate, String rev4,
			String rev5, String rev6) {
		// SQLiteOpenHelper hands out one shared database object, so the close below also closes
		// the one stored by openDatabase or getTableCursor; finish with such cursors before
		// calling write methods.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("i_money", money);
		cv.put("i_date", s_date);
		cv.put("i_kind", kind);
		cv.put("i_kinds", subkind);
		cv.put("i_account", account);
		cv.put("i_remark", remark);
		cv.put("i_item", item);
		cv.put("i_create", create_date);
		cv.put("i_type", "1");
		cv.put("i_photo", photo);
		cv.put("i_invoice", invoice);
		cv.put("i_gps", gps);
		cv.put("i_rev3", rev3);
		cv.put("i_rev1", rev1);
		cv.put("i_rate", rate);
		cv.put("i_rev4", rev4);
		cv.put("i_rev5", rev5);
		cv.put("i_rev6", rev6);

		long id = db.insert("rec_table", null, cv);
		db.close();
		return id;
	}
	
	/**
	 * Overwrites the same columns as insertRecord except i_rev1, which keeps its stored value;
	 * rec_id is bound as text against _id.
	 */
	public long updateRecord(String rec_id, String money, String s_date, String kind,
			String subkind, String account, String remark, String item,
			String create_date, String photo, String invoice, String gps,
			String rev3, String rate, String rev4,
			String rev5, String rev6) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("i_money", money);
		cv.put("i_date", s_date);
		cv.put("i_kind", kind);
		cv.put("i_kinds", subkind);
		cv.put("i_account", account);
		cv.put("i_remark", remark);
		cv.put("i_item", item);
		cv.put("i_create", create_date);
		cv.put("i_type", "1");
		cv.put("i_photo", photo);
		cv.put("i_invoice", invoice);
		cv.put("i_gps", gps);
		cv.put("i_rev3", rev3);
		cv.put("i_rate", rate);
		cv.put("i_rev4", rev4);
		cv.put("i_rev5", rev5);
		cv.put("i_rev6", rev6);

		db.update("rec_table", cv, "_id = ?", new String[]{rec_id});
		db.close();
		// Returns the constant 1 whatever db.update reports, including when no row matched rec_id.
		return 1;
	}
	
	/**
	 * Writes an i_type "2" record; i_rev4, i_rev5 and i_rev6 are not put, so they take their
	 * column defaults.
	 */
	public long insertRecordOfType2(String money, String s_date, String kind,
			String subkind, String account, String remark, String item,
			String create_date, String photo, String invoice, String gps,
			String rev3, String rev1, String rate) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("i_money", money);
		cv.put("i_date", s_date);
		cv.put("i_kind", kind);
		cv.put("i_kinds", subkind);
		cv.put("i_account", account);
		cv.put("i_remark", remark);
		cv.put("i_item", item);
		cv.put("i_create", create_date);
		cv.put("i_type", "2");
		cv.put("i_photo", photo);
		cv.put("i_invoice", invoice);
		cv.put("i_gps", gps);
		cv.put("i_rev3", rev3);
		cv.put("i_rev1", rev1);
		cv.put("i_rate", rate);

		long id = db.insert("rec_table", null, cv);
		db.close();
		return id;

	}
	
	/**
	 * Same as updateRecord but forces i_type "2"; i_rev1 and i_rev4 to i_rev6 keep their stored
	 * values, and the return value is again the constant 1.
	 */
	public long updateRecordOfType2(String rec_id, String money, String s_date, String kind,
			String subkind, String account, String remark, String item,
			String create_date, String photo, String invoice, String gps,
			String rev3, String rate) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("i_money", money);
		cv.put("i_date", s_date);
		cv.put("i_kind", kind);
		cv.put("i_kinds", subkind);
		cv.put("i_account", account);
		cv.put("i_remark", remark);
		cv.put("i_item", item);
		cv.put("i_create", create_date);
		cv.put("i_type", "2");
		cv.put("i_photo", photo);
		cv.put("i_invoice", invoice);
		cv.put("i_gps", gps);
		cv.put("i_rev3", rev3);
		cv.put("i_rate", rate);

		db.update("rec_table", cv, "_id = ?", new String[]{rec_id});
		db.close();
		
		return 1;
	}

	/**
	 * Returns the new _id, which insertSubkind takes as kind; rate, sort and the rev columns take
	 * their defaults.
	 */
	public long insertKind(String text, String pic) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("kindtext", text);
		cv.put("premoney", 0);
		cv.put("pic", pic);

		long id = db.insert("kind_table", null, cv);
		db.close();
		return id;
	}
	
	/**
	 * Income counterpart of insertKind, writing to in_kind_table.
	 */
	public long insertInKind(String text, String pic){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("kindtext", text);
		cv.put("premoney", 0);
		cv.put("pic", pic);

		long id = db.insert("in_kind_table", null, cv);
		db.close();
		return id;
	}

	/**
	 * itemText and the table's itemtext column are the same column, because SQLite column names
	 * ignore case.
	 */
	public long insertItem(String text) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("itemText", text);

		long id = db.insert("item_table", null, cv);
		db.close();
		return id;
	}

	/**
	 * kind must be an _id from kind_table; nothing here checks that the parent exists.
	 */
	public long insertSubkind(Integer kind, String text) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("kindid", kind);
		cv.put("kindstext", text);
		cv.put("premoney", 0);
		cv.put("pic", "");

		long id = db.insert("kinds_table", null, cv);
		db.close();
		return id;
	}
	
	/**
	 * kind must be an _id from in_kind_table.
	 */
	public long insertInSubkind(Integer kind, String text){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("kindid", kind);
		cv.put("kindstext", text);
		cv.put("premoney", 0);
		cv.put("pic", "");

		long id = db.insert("in_kinds_table", null, cv);
		db.close();
		return id;
	}
	
	public boolean hasInvoiceNumber(String number, String type){
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Prefix match: a number of "AB12" also finds a stored "AB1234". Any % or _ inside number
		// acts as a wildcard, and SQLite LIKE ignores ASCII case.
		Cursor c = db.rawQuery("SELECT * FROM rec_table WHERE i_invoice like ? " ,
					new String[]{number+"%"});
	    
		boolean hasNumber = false;
		
		// On a fresh cursor this moves to the first row, so it is false only when no invoice
		// matched.
		if (c.moveToNext()) {
			hasNumber = true;
		}
		c.close();
		
		
		return hasNumber;
	}

	/**
	 * The starting amount accMoney is written both as the current amount and as accInit.
	 */
	public long insertAccount(String accText, String accRate, String accNote, String accPic, 
			String accMoney, String actFlow, String hideFlow) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		long count;
		// A rate that parses to 0, such as "0", is replaced by "1"; any other text, such as "4.6",
		// is stored as given.
		accRate = main.parseFloatSafe(accRate) == 0 ? "1" : accRate;
		cv.put("accText", accText);
		cv.put("accRate", accRate);
		cv.put("accNote", accNote);
		// The tag gets an "m" prefix only if it contains no "m" anywhere: "3" becomes "m3", while
		// "m3" stays unchanged.
		cv.put("accPic", accPic.indexOf("m") < 0 ? "m" + accPic : accPic );
		cv.put("accMoney", accMoney);
		cv.put("accInit", accMoney);
		// The two flow flags are kept in the generic rev1 and rev2 columns.
		cv.put("rev1", actFlow);
		cv.put("rev2", hideFlow);
		count = db.insert("acc_table", null, cv);
		db.close();
		
		return count;
	}
	
	public long updateAccount(String account_id, String accText,
			String accRate, String accNote, String accPic, String accInit, String actFlow,String hideFlow) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Unlike insertAccount, this leaves accMoney unchanged.
		accRate = main.parseFloatSafe(accRate) == 0 ? "1" : accRate;
		cv.put("accText", accText);
		cv.put("accRate", accRate);
		cv.put("accNote", accNote);
		cv.put("accPic", accPic.indexOf("m") < 0 ? "m" + accPic : accPic );
		// "accinit" names the same column as "accInit" in insertAccount, because column names
		// ignore case.
		cv.put("accinit", accInit);
		cv.put("rev1", actFlow);
		cv.put("rev2", hideFlow);

		db.update("acc_table", cv, "_id = ?", new String[]{account_id});
		db.close();
		
		// Returns 1 whether or not account_id matched a row.
		return 1;
	}
	
	/**
	 * Maps a TransactionRecord onto rec_table. Unlike insertRecord, i_rev1 is always "0", and
	 * i_rev2, i_rev5 and i_rev6 take their column defaults.
	 */
	public long insertTransaction(TransactionRecord transaction) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("i_money", transaction.money);
		cv.put("i_date", transaction.date);
		cv.put("i_kind", transaction.kindId);
		cv.put("i_kinds", transaction.subKindId);
		cv.put("i_account", transaction.accountId);
		cv.put("i_remark", transaction.remark);
		cv.put("i_item", transaction.itemId);
		cv.put("i_create", transaction.createDate);
		// Only type 1 stores "1"; any other value, 0 or 3 for example, stores "2".
		cv.put("i_type", transaction.type == 1 ? "1" : "2");
		cv.put("i_photo", transaction.photoPath);
		cv.put("i_invoice", transaction.invoice);
		cv.put("i_gps", transaction.latLng);
		// The address goes into i_rev3 and invoiceJson into i_rev4, the same columns insertRecord
		// fills from rev3 and rev4.
		cv.put("i_rev3", transaction.address);
		cv.put("i_rev1", "0");
		cv.put("i_rate", transaction.rate);
		cv.put("i_rev4", transaction.invoiceJson);
		
		long id = db.insert("rec_table", null, cv);
		db.close();
		
		return id;
	}
	
	/**
	 * Removes the account and then every record of either type whose i_account equals the id as
	 * text; for example, id 4 matches i_account '4'.
	 */
	public void deleteAccount(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		
		db.delete("acc_table", "_id = ?", new String[]{Integer.toString(id)});
		
		// delete relative records
		db.delete("rec_table", "i_account = ?", new String[]{Integer.toString(id)});

		db.close();
	}

	/**
	 * Type 1 uses the expense tables and any other value uses the income tables. Example:
	 * deleteKind(3, 1) removes kind_table row 3, the kinds_table rows with kindid 3, and the
	 * records with i_kind '3' and i_type '1'.
	 */
	public void deleteKind(int id, int type) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		if(type == 1){
			db.delete("kind_table", "_id = ?", new String[]{Integer.toString(id)});
			
			db.delete("kinds_table", "kindid = ?", new String[]{Integer.toString(id)});
		} else {
			db.delete("in_kind_table", "_id = ?", new String[]{Integer.toString(id)});
			
			db.delete("in_kinds_table", "kindid = ?", new String[]{Integer.toString(id)});
		}
		
		// The type filter is needed because ids in kind_table and in_kind_table both start at 1;
		// without it, deleting expense category 2 would also wipe income records that have i_kind
		// '2'.
		db.delete("rec_table", "i_kind = ? AND i_type = ?", 
				new String[]{Integer.toString(id), Integer.toString(type)});
		
		db.close();
	}

	/**
	 * Subcategory ids repeat across kinds_table and in_kinds_table, so records are matched on both
	 * i_kinds and i_type.
	 */
	public void deleteSubkind(int id, int type) {
		SQLiteDatabase db = this.getWritableDatabase();

		if(type == 1)
			db.delete("kinds_table", "_id = ?", new String[]{Integer.toString(id)});
		else 
			db.delete("in_kinds_table", "_id = ?", new String[]{Integer.toString(id)});
			
		
		// Only records are removed; other subcategories and the parent category are left as they
		// are.
		db.delete("rec_table", "i_kinds = ? AND i_type = ?", 
				new String[]{Integer.toString(id), Integer.toString(type)});
		
		db.close();
	}

	/**
	 * Projects are shared by both record types, so records are removed by i_item alone, whatever
	 * their i_type.
	 */
	public void deleteItem(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete("item_table", "_id = ?", new String[]{Integer.toString(id)});
		
		// delete relative records
		db.delete("rec_table", "i_item = ?", new String[]{Integer.toString(id)});

		db.close();
	}

	/**
	 * Removes only the row with that _id and leaves no-cascade records in rec_table, unlike the
	 * delete methods above.
	 */
	public void deleteRow(String tableName, int rowID) {

		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(tableName, "_id = ?", new String[]{Integer.toString(rowID)});

		db.close();
	}

	
	/**
	 * Sets a single named column on the row with that _id; the value is stored as a String, and
	 * columnName must name an existing column of table.
	 */
	public void updateColumn(String table, int rowID, String columnName, String columnValue) {

		SQLiteDatabase db = this.getWritableDatabase();
		String strFilter = "_id = ?";
		String[] args = new String[]{Integer.toString(rowID)};

		ContentValues args2 = new ContentValues();
		args2.put(columnName, columnValue);
		db.update(table, args2, strFilter, args);
		db.close();
	}
	
	/**
	 * Closes only the database stored by getTableCursor or openDatabase; the null check covers the
	 * case where neither has run.
	 */
	public void closeDatabase(){
		if(database != null)
			database.close();
	}

}
