package com.selbelix.engine.modules.activity;

import com.selbelix.engine.cart.ActionCartSource;
import com.selbelix.engine.cart.CartFetcher;
import com.selbelix.engine.cart.CartListener;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.cart.model.GenericRecord;
import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.StringUtils;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Vertical container responsible for managing registration feature.
 * <p>Form data is collected from <code>FormUpdate</code> messages and submitted through the cart fetcher
 * with identifier <code>BuyerRegister</code>. If found, its reference is assigned to <code>registerController</code> field.</p>
 * <p>Method <code>onItems</code> logs the user in with the session identifier returned by the registration request.</p>
 */

public class BasicRegisterActivity extends VerticalContainerActivity implements CartListener {

    protected GenericRecord registerData;    //form data supplied with registration request
    protected ActionCartSource registerController;    //cart fetcher performing registration request

    /**
     * Logs user in with session identifier returned by registration request.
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
     * Module supplied form update is used to update internal <code>registerData</code> field.
     * <p>If form update comes from a module owned by this container and <code>NextStepRegisterModule</code> is set,
     * that module is opened and receives the form update. Otherwise form data is assigned to registration
     * controller using <code>onAction</code> method and the controller is started.</p>
     *
     * @param name  Message name
     * @param value Message data
     * @param src   Optional object that generated message.
     */

    @Override public final void dispatchMessage(String name, Object value, Module src) {
        super.dispatchMessage(name, value, src);

        if (name.equals("FormUpdate")) {
            CartAction action = (CartAction)value;

            // For FormUpdate, src must be non-null, since its module data is read here.
            if (src.getModuleData().parentRef != null && src.getModuleData().parentRef.get() == this) {
                //look up next step registration module
                Integer nextModuleId = ValueConverter.toInteger(getModuleData().conf.get("NextStepRegisterModule"));

                // In this branch registerData is not updated here. The next-step module receives
                // the same update and the request is not started.
                if (nextModuleId != null) {
                    Module nextModule = ModuleManager.getInstance().getModule(nextModuleId, this);
                    ModuleManager.getInstance().navigateTo(nextModule, this, true, null);
                    ModuleManager.getInstance().deliverMessage("FormUpdate", value, this, nextModule);
                }

                else {

                    registerData.updateData(ValueConverter.toMap(action.data.get("Value")));

                    if (registerController != null) {

                        if (!registerController.isFinished()) {
                            // Any running request is stopped before new data is assigned, so it
                            // cannot finish with stale fields.
                            registerController.stop();
                        }

                        registerController.onAction(registerData);
                        registerController.start();
                    }

                    Analytics.getInstance().logEvent("register", String.format(Locale.US, "username=%s&", StringUtils.sanitize(ValueConverter.toText(registerData.data.get("Username")))));
                }
            }

            else {
                // Updates from modules outside this container only reach registerData and never
                // start the request.
                registerData.updateData(ValueConverter.toMap(action.data.get("Value")));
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
     * Looks up register action controller targeted by <code>BuyerRegister</code> identifier.
     */

    @Override public final void initialize() {
        super.initialize();

        // A fresh record per initialize, so fields from an earlier registration are not resent.
        registerData = new GenericRecord();
        CartFetcher fetcher = CartManager.getInstance().getFetcher("BuyerRegister");

        if (fetcher != null) {
            fetcher.listener = this;
        }

        if (fetcher instanceof ActionCartSource) {
            registerController = (ActionCartSource)fetcher;
        }
    }
}
