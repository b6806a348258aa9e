/*
 * Robolectric applies it to every BasicTagTechnology subclass; each wrapper calls the inherited
 * shadow first, then updates the Tag so that its connected-technology state follows the
 * connection.
 */
package uni.fushun.io.uniplugin_nfc;

import android.nfc.tech.TagTechnology;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android 的 connect()/close() 会在 Tag 上记下连接的技术（NfcV、Ndef 读写前都检查）；Robolectric 的影子只记一个标志。
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowTagTechnology extends ShadowBasicTagTechnology {
    @RealObject
    private TagTechnology technology;

    @Implementation
    @Override
    protected void connect() throws IOException {
        super.connect();
        // mSelectedTechnology is private, so it is read by reflection; it is the technology
        // constant this object was opened for.
        technology.getTag().setConnectedTechnology(ReflectionHelpers.getField(technology, "mSelectedTechnology"));
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        technology.getTag().setTechnologyDisconnected();
    }
}
