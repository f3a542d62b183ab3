// Stand-in for the TWM ad SDK's ad object (named DatabaseSource in this tree); ads are not rebuilt,
// so it carries nothing.
package com.ixvinix.pt.adp.view;

public class DatabaseSource {
}
