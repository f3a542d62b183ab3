// Stand-in for Google Play services' Api: names one API that a GoogleApiClient is built with; O is
// the type of the options it is added with.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
