// Stand-in for the Account Kit AccountKitConfiguration: sent in an Intent extra; the stand-in login reads nothing from it.
package com.facebook.accountkit.ui;

import java.io.Serializable;

public class AccountKitConfiguration implements Serializable {

    public static class AccountKitConfigurationBuilder {

        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
        }

        /**
         * Ignored here; Account Kit styles its login screen with it.
         */
        public AccountKitConfigurationBuilder setUIManager(SkinManager uiManager) {
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration();
        }
    }
}
