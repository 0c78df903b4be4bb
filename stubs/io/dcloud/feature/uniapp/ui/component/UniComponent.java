package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

/**
 * Stand-in for the uni-app host's native component base: the host builds the component, then its
 * view through createViewImpl, and forwards the page's lifecycle to it.
 */
public abstract class UniComponent<T extends View> {
    protected UniSDKInstance mUniSDKInstance;
    private T mHost;

    /**
     * This stub ignores parent and basicComponentData, unlike the host's base, which keeps them,
     * so nothing built on it sees the page's attributes or parent.
     */
    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        this.mUniSDKInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    /** Called by the host once, to create the component's view on the page. */
    public T createViewImpl() {
        mHost = initComponentHostView(mUniSDKInstance.getContext());
        return mHost;
    }

    public T getHostView() {
        return mHost;
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
