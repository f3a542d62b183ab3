package valneria.model.paging;

import java.util.ArrayList;

/**
 * Has no initialisers: items is null until assigned, and pageIndex and pageSize are zero.
 */
public class PagedList {
    public ArrayList<String> items;
    public int pageIndex;
    public int pageSize;
}
