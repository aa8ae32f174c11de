package nl.ralrevio.household;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's own SigningInfo shadow, so that the real SigningInfo answers. */
@Implements(SigningInfo.class)
public class ShadowSigningInfo {
}
