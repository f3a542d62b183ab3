// Stand-in for the TWM ad SDK's ad listener (named AccountActions in this tree), under the method
// names this tree calls: b when the ad is clicked, d when the ad has opened its click target.
package com.ixvinix.pt.adp.view;

public interface AccountActions {

    void b(DatabaseSource ad);

    void d(DatabaseSource ad);
}
