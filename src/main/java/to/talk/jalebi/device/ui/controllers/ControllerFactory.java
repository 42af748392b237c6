/*
 * Creates a new AccountSetupController on every call.
 */
package to.talk.jalebi.device.ui.controllers;

public class ControllerFactory {
    public AccountSetupController getAccountSetupController(){
        return new AccountSetupController();
    }
}
