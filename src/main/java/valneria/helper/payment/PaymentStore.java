/*
 * Supplies payment method data in Chinese or English, chosen by whether main.languageCode contains
 * zh. findStore and indexOfOption read and parse a raw JSON resource of paged lists on every call
 * and select the page matching the requested index and size. getNames and indexOfName work from
 * two fixed parallel name tables instead. Read or parse errors are shown as a toast and give null
 * or -1.
 */
package valneria.helper.payment;

import android.content.Context;

import com.google.gson.Gson;
import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.model.paging.PagedList;
import valneria.utils.AppUtils;

import java.io.InputStream;
import java.util.ArrayList;

public class PaymentStore {

    /**
     * The two arrays are parallel, so the same index names the same method in each language, and
     * an index from indexOfName matches getNames in either language.
     */
    private static final String chineseNames[] = {"傳統刷卡付款","拍卡式付款","網上付款","Apple Pay","Android Pay","Samsung Pay",};
    private static final String englishNames[] = {"Traditional","Contactless","Online","Apple Pay","Android Pay","Samsung Pay",};

    /**
     * Returns the first page whose pageIndex and pageSize both equal the arguments, or null when
     * none matches, the file is empty or reading fails.
     */
    public static PagedList findStore(Context con, int pageIndex, int pageSize) {
        try {
            Gson gson = new Gson();
            InputStream is = null;
            // Any languageCode containing zh, such as zh_TW, picks the Chinese file; every other
            // code picks the English one.
            if (main.languageCode.indexOf("zh") >= 0)
                is = con.getResources().openRawResource(R.raw.json_store_hk);
            else
                is = con.getResources().openRawResource(R.raw.json_store_hk_eng);
            // The buffer is sized from available() and filled by a single read.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String jsonStr = new String(buffer, "UTF-8");
            if (!AppUtils.isEmpty(jsonStr)) {
                PagedList[] pagedListCollection = gson.fromJson(jsonStr, PagedList[].class);
                for (PagedList pagedList : pagedListCollection) {
                    if ((pagedList.pageIndex == pageIndex) && (pagedList.pageSize == pageSize))
                        return pagedList;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            main.showToast(con, e.getMessage());
        }
        return null;
    }

    /**
     * Find index of the specified option
     * @param option Option name
     * @return index of the specified option, or -1 if not found
     */
    public static int indexOfOption(Context con, int pageIndex, int pageSize, String option) {
        try {
            Gson gson = new Gson();
            InputStream is = null;
            if (main.languageCode.indexOf("zh") >= 0)
                is = con.getResources().openRawResource(R.raw.json_store_hk);
            else
                is = con.getResources().openRawResource(R.raw.json_store_hk_eng);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            String jsonStr = new String(buffer, "UTF-8");
            if (!AppUtils.isEmpty(jsonStr)) {
                PagedList[] pagedListCollection = gson.fromJson(jsonStr, PagedList[].class);
                for (int j=0; j<pagedListCollection.length; j++) {
                    PagedList pagedList = pagedListCollection[j];
                    if ((pagedList.pageIndex == pageIndex) && (pagedList.pageSize == pageSize)) {
                        ArrayList<String> items = pagedList.items;
                        for (int i=0; i<items.size(); i++) {
                            if (items.get(i).equalsIgnoreCase(option)) {
                                return i;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            main.showToast(con, e.getMessage());
        }
        return -1;
    }

    /**
     * Builds a new list on each call, so callers can change it without touching the arrays.
     */
    public static ArrayList<String> getNames() {
        String[] names;
        if (main.languageCode.indexOf("zh") >= 0)
            names = chineseNames;
        else
            names = englishNames;
        ArrayList<String> items = new ArrayList<String>();
        for(int i=0,size=names.length; i<size; i++) {
            items.add(names[i]);
        }
        return items;
    }

    /**
     * Matching ignores case, and an unknown name returns 0, the first entry, rather than -1.
     * Example: apple pay in English mode returns 3.
     */
    public static int indexOfName(String name) {
        String[] names;
        if (main.languageCode.indexOf("zh") >= 0)
            names = chineseNames;
        else
            names = englishNames;
        for(int i=0,size=names.length; i<size; i++) {
            if (names[i].equalsIgnoreCase(name))
                return i;
        }
        return 0; // "Traditional"
    }

}
