/*
 * Reports first-run sign-in and sign-up events to an instrumentation service: which chat service
 * button was picked and the first app open.
 */
package to.talk.jalebi.device.ui.controllers;

import android.util.SparseArray;
import android.view.View;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.instrumentation.IGraphiteService;
import to.talk.jalebi.service.ServiceFactory;

public class SignInSignUpController {
    private IGraphiteService mGraphiteService;

    public SignInSignUpController() {

        ServiceFactory serviceFactory = new ServiceFactory();
        mGraphiteService = serviceFactory.getGraphiteService();
    }

    /**
     * The map is rebuilt on each call. An id outside the three buttons makes SparseArray.get
     * return null, and that null is passed on as is.
     */
    private ChatServiceType getServiceTypeForId(int id) {
        SparseArray<ChatServiceType> map = new SparseArray<>();
        map.put(R.id.facebook, ChatServiceType.fb);
        map.put(R.id.google, ChatServiceType.gt);
        map.put(R.id.pingpong, ChatServiceType.pp);
        return map.get(id);
    }

    /**
     * Uses the clicked view's id to decide which chat service is reported.
     */
    public void checkIfFirstAccountSelected(View view) {
        ChatServiceType chatServiceType = getServiceTypeForId(view.getId());
        mGraphiteService.reportFirstAccountSelected(chatServiceType);
    }

    public void checkIfFirstAppOpenForANewUser() {
        mGraphiteService.reportFirstAppOpen();
    }
}
