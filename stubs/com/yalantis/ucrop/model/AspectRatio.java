// Stand-in for uCrop's com.yalantis.ucrop.model.AspectRatio (an AAR library): only what
// TRParcelCreator's default kind calls, the constructor from a Parcel; it reads nothing.
package com.yalantis.ucrop.model;

import android.os.Parcel;

public class AspectRatio {

    public AspectRatio(Parcel parcel) {
    }
}
