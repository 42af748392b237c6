package to.talk.jalebi.contracts.device;

import android.content.Context;

import to.talk.jalebi.device.ui.UiUtils;

/**
 * The caller supplies the Context on every call to newUiUtils.
 */
public interface IUiFactory {

    // TODO: This is a bit of a hack. We need something more like an injector to be able
    // to call a method when anybody needs a object deriving from Context and IUiFactory.
    public UiUtils newUiUtils(Context context);
}
