package com.selbelix.engine.modules.activity;

import com.selbelix.engine.ViewController;
import com.selbelix.engine.cart.CartFetcher;
import com.selbelix.engine.cart.CartListener;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.MapCartSource;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.controllers.ViewControllerEntry;
import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.StringUtils;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.modules.ModuleMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Vertical container dealing with login features.
 * <p>Submitted form data is authenticated through cart fetcher <code>BuyerLogin</code>. Once logged in,
 * module specified by <code>AfterLoginModule</code> is opened.</p>
 */

public class BasicLoginActivity extends VerticalContainerActivity implements CartListener {

    /**
     * True while this container removes itself or navigates, so logAppear does not pop the stack
     * during that step.
     */
    protected boolean loggingIn;
    protected ArrayList pendingEvents;    //messages to deliver once after login module is opened
    protected HashMap formData;    //holds most recently submitted form data
    protected MapCartSource loginController;    //cart fetcher responsible of authenticating login form data.
    protected Module afterLoginModule;        //module to navigate to after authorization is successful.

    /**
     * Logs user in with session identifier returned by login request.
     */

    @Override public final void onItems(CartFetcher fetcher, ArrayList items) {

        // Only a result of exactly one record is used; anything else leaves the user logged out.
        if (items != null && items.size() == 1) {
            HashMap result = ValueConverter.toMap(items.get(0));

            if (result != null) {

                String identifier = ValueConverter.toText(result.get("SessionId"));

                if (identifier != null) {
                    CartManager.getInstance().login(identifier);
                }
            }
        }
    }

    @Override public final void onComplete(CartFetcher fetcher, boolean loading) {
    }

    /**
     * Responds to user action to try authorizing current form data.
     * <p>On <code>FormUpdate</code>, active controller is stopped if not finished, then submitted form data is assigned
     * to it and it is started again.</p>
     * <p><code>LoginEvent</code> removes this container and opens after login module, <code>LogoutEvent</code> removes it too.
     * Other messages are passed on to owner module or to after login module.</p>
     *
     * @param name  Message name
     * @param value Message data
     * @param src   Optional object that generated message.
     */

    @Override public final void dispatchMessage(String name, Object value, Module src) {
        super.dispatchMessage(name, value, src);

        if (name.equals("FormUpdate")) {
            CartAction action = (CartAction)value;
            // The action's Value entry holds the submitted form fields.
            formData = ValueConverter.toMap(action.data.get("Value"));

            if (loginController != null) {

                // The running request is stopped before its data is replaced, so it is not
                // completed with the old credentials.
                if (!loginController.isFinished()) {
                    loginController.stop();
                }

                loginController.onMap(formData);
                loginController.start();
            }

            Analytics.getInstance().logEvent("login", String.format(Locale.US, "username=%s&", StringUtils.sanitize((String)formData.get("Username"))));
        }

        // Login and logout reach a screen only while it is on a stack: one taken off it (by Back,
        // or by an earlier login or logout) has no navigation controller.
        else if (name.equals("LoginEvent")) {
            if (navigationController == null) {
                return;
            }
            loggingIn = true;
            // Removed without animation; openAfterLogin then animates the next screen in.
            navigationController.removeController(this, false);

            loggingIn = false;
            openAfterLogin(true);
        }

        else if (name.equals("LogoutEvent")) {
            if (navigationController != null) {
                navigationController.removeController(this, true);
            }
            afterLoginModule = null;
        }

        else if (src != null && src.getModuleData().parentRef != null && src.getModuleData().parentRef.get() == this) {
            if (getModuleData().parentRef != null && getModuleData().parentRef.get() != null) {
                ModuleManager.getInstance().deliverMessage(name, value, this, getModuleData().parentRef.get());
            }
        }

        else {
            // Without AfterLoginModule, other messages are dropped. Until that module exists, they
            // are queued with their original source.
            if (getModuleData().conf.containsKey("AfterLoginModule")) {

                if (afterLoginModule != null) {
                    ModuleManager.getInstance().deliverMessage(name, value, src, afterLoginModule);
                }

                else {
                    ModuleMessage message = new ModuleMessage(name, value, src);
                    pendingEvents.add(message);
                }
            }
        }
    }

    /**
     * Controller errors are passed on to <code>NotificationHelper</code>.
     *
     * @param error Any throwable thrown by controller.
     */

    @Override public final void onError(Throwable error) {
        NotificationHelper.showException(error);
    }

    /**
     * Checks whether user has to log in before navigating.
     * <p>If already logged in, returns false. Navigation to requested target is performed then module specified by <code>AfterLoginModule</code> is opened.</p>
     * <p>Otherwise returns true.</p>
     */

    @Override public final boolean canNavigate(boolean animate, String identifier, Module src) {

        // Returning false tells the caller not to show this login screen; navigation goes straight
        // on to the after-login module.
        if (CartManager.getInstance().isLoggedIn()) {

            loggingIn = true;
            ModuleManager.getInstance().navigate(this, src, false, identifier, false);
            loggingIn = false;
            openAfterLogin(animate);

            return false;
        }

        else return true;
    }

    private void openAfterLogin(boolean animated) {

        Integer targetID = ValueConverter.toInteger(getModuleData().conf.get("AfterLoginModule"));

        // Without AfterLoginModule, the login screen is removed and the stack goes back one
        // screen.
        if (targetID == null) {
            navigationController.removeController(this, false);
            navigationController.pop(animated);
        }

        else {
            Module target = ModuleManager.getInstance().resolveTarget(targetID, this);
            afterLoginModule = target;

            //if login screen is root view controller and target is a view controller,
            //flag target to hide its back button
            if (navigationController.getRootViewController() == this && target instanceof ViewController) {
                ViewControllerEntry lifecycle = ((ViewController)target).lifecycle;
                lifecycle.hideBackButton = true;
                lifecycle.refreshNavigation();
            }

            ModuleManager.getInstance().navigateTo(target, this, animated, null);

            // Queued messages reach the target after it is navigated to, in arrival order. Their
            // original source is kept, and they are cleared so none is delivered twice.
            if (pendingEvents.size() > 0) {

                for (Object entry : pendingEvents) {
                    ModuleMessage event = (ModuleMessage)entry;
                    ModuleManager.getInstance().deliverMessage(event.name, event.value, event.module, target);
                }

                pendingEvents.clear();
            }
        }
    }

    /**
     * Registers for <code>LoginEvent</code> and <code>LogoutEvent</code> messages.
     * <p>Method also looks up cart fetcher with identifier <code>BuyerLogin</code> that is to be used to authenticate
     * user credentials entered in login form.</p>
     */

    @Override public final void initialize() {
        super.initialize();

        loggingIn = false;
        pendingEvents = new ArrayList();
        afterLoginModule = null;
        ModuleManager.getInstance().addListener("LoginEvent", this);
        ModuleManager.getInstance().addListener("LogoutEvent", this);

        CartFetcher fetcher = CartManager.getInstance().getFetcher("BuyerLogin");

        if (fetcher != null) {
            fetcher.listener = this;
        }

        if (fetcher instanceof MapCartSource) {
            loginController = (MapCartSource)fetcher;
        }
    }

    @Override public final void logAppear() {
        super.logAppear();

        // Pops an already logged-in login screen only when it is on top and not the root, and not
        // while this module is navigating itself.
        if (!loggingIn && CartManager.getInstance().isLoggedIn() && navigationController.getRootViewController() != this && navigationController.getTopViewController() == this) {
            navigationController.pop(true);
        }
    }

    @Override protected void finalize() throws Throwable {
        // Unregisters the listeners added in initialize.
        ModuleManager.getInstance().removeListener("LoginEvent", this);
        ModuleManager.getInstance().removeListener("LogoutEvent", this);
        super.finalize();
    }
}
