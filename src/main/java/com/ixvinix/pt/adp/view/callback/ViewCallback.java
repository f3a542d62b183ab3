/*
 * Lets a view take a title, reset itself and report its count.
 */
package com.ixvinix.pt.adp.view.callback;

public interface ViewCallback {

    public void setTitle(String title);

    public void reset();

    public int getCount();
}
