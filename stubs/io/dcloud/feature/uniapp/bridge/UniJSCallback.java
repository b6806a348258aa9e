// Stand-in for the uni-app runtime (DCloud's SDK, served by no registry): the JavaScript callback a module answers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
