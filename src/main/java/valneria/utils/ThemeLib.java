/*
 * Maps a theme choice, stored as text under "keyBG" in the app's default shared preferences, to
 * Android resource ids for individual UI elements. The constructor reads the key once, so an
 * instance keeps that choice even if the preference changes later. getBgResource picks a drawable
 * or color id for the requested element from that key, and getBgKeyAsInt gives the same key as a
 * number. A new instance has to be created to pick up a new setting.
 */
package valneria.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lib.valneria.R;

public class ThemeLib {
	/**
	 * getBgResource returns a color id for BtnTextColor, TextColor and BtnBackColor and a drawable
	 * id for every other constant, so callers must resolve the id with the matching resource call.
	 */
	public enum EBgMode{
		BG,
		ListBG,
		HeaderBG,
		BtnBG,
		BtnTextColor,
		BottomBtnBG,
		BtnBackColor,
		BtnExpense,
		DlgTopBG,
		TextColor
	};
	
	/**
	 * Holds "0" unless the constructor finds a stored value, and getBgResource compares it against
	 * "0" to "11".
	 */
	private String bgKey = "0";
	
	public ThemeLib(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing preference falls back to "0", the first theme.
		bgKey = settings.getString("keyBG", "0");
		
	}
	
	public String getBgKey() {
		return bgKey;
	}
	
	
	public int getBgResource(EBgMode bg){
		// This default stays in effect only where a case has no final else, that is BG and BtnBG.
		int intBg = R.drawable.cus_bg1;
		switch(bg){
			case BG:
				// Each key from "0" to "11" picks its own background, and with no final else any
				// other key, e.g. "12", keeps cus_bg1.
				if(bgKey.equalsIgnoreCase("0")) intBg = R.drawable.cus_bg1;
				else if(bgKey.equalsIgnoreCase("1")) intBg = R.drawable.cus_bg2;
				else if(bgKey.equalsIgnoreCase("2")) intBg = R.drawable.cus_bg3;	
				else if(bgKey.equalsIgnoreCase("3")) intBg = R.drawable.picbg;
				else if(bgKey.equalsIgnoreCase("4")) intBg = R.drawable.picbg1;
				else if(bgKey.equalsIgnoreCase("5")) intBg = R.drawable.picbg2;
				else if(bgKey.equalsIgnoreCase("6")) intBg = R.drawable.picbg3;
				else if(bgKey.equalsIgnoreCase("7")) intBg = R.drawable.picbg5;				
				else if(bgKey.equalsIgnoreCase("8")) intBg = R.drawable.picbg6;
				else if(bgKey.equalsIgnoreCase("9")) intBg = R.drawable.picbg7;
				else if(bgKey.equalsIgnoreCase("10")) intBg = R.drawable.picbg8;
				else if(bgKey.equalsIgnoreCase("11")) intBg = R.drawable.picbg10;
				break;
			case ListBG:				
				// Every key, listed or not, yields the same trans drawable, so this element looks
				// the same in every theme.
				if(bgKey.equalsIgnoreCase("0")) intBg = R.drawable.trans;
				else if(bgKey.equalsIgnoreCase("1")) intBg = R.drawable.trans;
				else if(bgKey.equalsIgnoreCase("2")) intBg = R.drawable.trans;
				else if(bgKey.equalsIgnoreCase("3")) intBg = R.drawable.trans;
				else if(bgKey.equalsIgnoreCase("4")) intBg = R.drawable.trans;
				else if(bgKey.equalsIgnoreCase("5")) intBg = R.drawable.trans;
				else if(bgKey.equalsIgnoreCase("6")) intBg = R.drawable.trans;
				else if(bgKey.equalsIgnoreCase("7")) intBg = R.drawable.trans;				
				else if(bgKey.equalsIgnoreCase("8")) intBg = R.drawable.trans;
				else if(bgKey.equalsIgnoreCase("9")) intBg = R.drawable.trans;
				else if(bgKey.equalsIgnoreCase("10")) intBg = R.drawable.trans;
				else if(bgKey.equalsIgnoreCase("11")) intBg = R.drawable.trans;
				else intBg = R.drawable.trans;
				break;			
			case HeaderBG:
				// Only keys "1" and "2" differ, and every other key, including those above "4",
				// gets header_bg1.
				if(bgKey.equalsIgnoreCase("0")) intBg = R.drawable.header_bg1;
				else if(bgKey.equalsIgnoreCase("1")) intBg = R.drawable.header_bg2;
				else if(bgKey.equalsIgnoreCase("2")) intBg = R.drawable.header_bg3;
				else if(bgKey.equalsIgnoreCase("3")) intBg = R.drawable.header_bg1;
				else if(bgKey.equalsIgnoreCase("4")) intBg = R.drawable.header_bg1;
				else intBg = R.drawable.header_bg1;
				break;
			case BottomBtnBG:				
				// Keys "0" to "11" map one to one onto bottom_btn_bg1 to bottom_btn_bg12, and any
				// other key reverts to the first.
				if(bgKey.equalsIgnoreCase("0")) intBg = R.drawable.bottom_btn_bg1;
				else if(bgKey.equalsIgnoreCase("1")) intBg = R.drawable.bottom_btn_bg2;
				else if(bgKey.equalsIgnoreCase("2")) intBg = R.drawable.bottom_btn_bg3;
				else if(bgKey.equalsIgnoreCase("3")) intBg = R.drawable.bottom_btn_bg4;
				else if(bgKey.equalsIgnoreCase("4")) intBg = R.drawable.bottom_btn_bg5;
				else if(bgKey.equalsIgnoreCase("5")) intBg = R.drawable.bottom_btn_bg6;
				else if(bgKey.equalsIgnoreCase("6")) intBg = R.drawable.bottom_btn_bg7;
				else if(bgKey.equalsIgnoreCase("7")) intBg = R.drawable.bottom_btn_bg8;				
				else if(bgKey.equalsIgnoreCase("8")) intBg = R.drawable.bottom_btn_bg9;
				else if(bgKey.equalsIgnoreCase("9")) intBg = R.drawable.bottom_btn_bg10;
				else if(bgKey.equalsIgnoreCase("10")) intBg = R.drawable.bottom_btn_bg11;
				else if(bgKey.equalsIgnoreCase("11")) intBg = R.drawable.bottom_btn_bg12;
				else intBg = R.drawable.bottom_btn_bg1;
				break;
			case BtnBG:
				// Only keys "0" to "2" are listed, so a key such as "5" keeps the cus_bg1 default.
				if(bgKey.equalsIgnoreCase("0")) intBg = R.drawable.cus_bg1;
				else if(bgKey.equalsIgnoreCase("1")) intBg = R.drawable.cus_bg2;
				else if(bgKey.equalsIgnoreCase("2")) intBg = R.drawable.cus_bg3;
				break;
			case BtnTextColor:				
				// Only key "0" gives black, and every other key gives white.
				if(bgKey.equalsIgnoreCase("0")) intBg = R.color.black;
				else if(bgKey.equalsIgnoreCase("1")) intBg = R.color.white;
				else if(bgKey.equalsIgnoreCase("2")) intBg = R.color.white;
				else if(bgKey.equalsIgnoreCase("3")) intBg = R.color.white;
				else if(bgKey.equalsIgnoreCase("4")) intBg = R.color.white;
				else if(bgKey.equalsIgnoreCase("5")) intBg = R.color.white;
				else if(bgKey.equalsIgnoreCase("6")) intBg = R.color.white;
				else if(bgKey.equalsIgnoreCase("7")) intBg = R.color.white;				
				else if(bgKey.equalsIgnoreCase("8")) intBg = R.color.white;
				else if(bgKey.equalsIgnoreCase("9")) intBg = R.color.white;
				else if(bgKey.equalsIgnoreCase("10")) intBg = R.color.white;
				else if(bgKey.equalsIgnoreCase("11")) intBg = R.color.white;
				else  intBg = R.color.white;
				break;
			case DlgTopBG:
				// Only key "2" selects cus_dlg_top_bg2, and all others use cus_dlg_top_bg.
				if(bgKey.equalsIgnoreCase("0")) intBg = R.drawable.cus_dlg_top_bg;
				else if(bgKey.equalsIgnoreCase("1")) intBg = R.drawable.cus_dlg_top_bg;
				else if(bgKey.equalsIgnoreCase("2")) intBg = R.drawable.cus_dlg_top_bg2;		
				else intBg = R.drawable.cus_dlg_top_bg;
				break;
			case TextColor:				
				// Keys "0" to "2" give black and all others white, so for "1" and "2" this differs
				// from BtnTextColor, which is black only for "0".
				if(bgKey.equalsIgnoreCase("0")) intBg = R.color.black;
				else if(bgKey.equalsIgnoreCase("1")) intBg = R.color.black;
				else if(bgKey.equalsIgnoreCase("2")) intBg = R.color.black;
				else if(bgKey.equalsIgnoreCase("3")) intBg = R.color.white;
				else intBg = R.color.white;
				break;
			case BtnBackColor:				
				// Keys "1" and "2" select their own style color, and every other key gets
				// text_ios_style.
				if(bgKey.equalsIgnoreCase("0")) intBg = R.color.text_ios_style;
				else if(bgKey.equalsIgnoreCase("1")) intBg = R.color.text_ios_style2;
				else if(bgKey.equalsIgnoreCase("2")) intBg = R.color.text_ios_style3;
				else if(bgKey.equalsIgnoreCase("3")) intBg = R.color.text_ios_style;
				else if(bgKey.equalsIgnoreCase("4")) intBg = R.color.text_ios_style;
				else intBg = R.color.text_ios_style;
				break;
			case BtnExpense:
				// Only key "2" selects the pink keypad, and every other key gets the blue one.
				if(bgKey.equalsIgnoreCase("0")) intBg = R.drawable.keypad_blue_money;
				else if(bgKey.equalsIgnoreCase("1")) intBg = R.drawable.keypad_blue_money;
				else if(bgKey.equalsIgnoreCase("2")) intBg = R.drawable.keypad_pink_money;
				else if(bgKey.equalsIgnoreCase("3")) intBg = R.drawable.keypad_blue_money;
				else if(bgKey.equalsIgnoreCase("4")) intBg = R.drawable.keypad_blue_money;
				else intBg = R.drawable.keypad_blue_money;
				break;
		}		
		// The caller gets an id from the R class, not a resolved drawable or color.
		return intBg;
	}
	
	public int getBgKeyAsInt(){
		int ret = 0;
		// An empty key, or one that Integer.valueOf cannot parse such as "abc", leaves the result
		// at 0, the same number as the first theme. A key of "7" gives 7.
		if(!AppUtils.isEmpty(bgKey)){
			try{ret = Integer.valueOf(bgKey);}
			catch(Exception e){}
		}
		return ret;
	}
}
