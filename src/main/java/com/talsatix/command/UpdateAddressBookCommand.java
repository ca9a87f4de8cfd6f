/*
 * Handles the updateAB command by chaining address-book refreshes chosen by two feature flags.
 * When the personal section is shown, it first fetches the personal book and continues on success
 * and failure alike. The remote book is then requested when its section is shown, and however that
 * request ends, the local contact load runs last on a new thread. With neither flag set, it goes
 * straight to the local load.
 */
package com.talsatix.command;

import com.ixroto.kandy.api.services.events.OperationCallback;
import com.talsatix.KandyApplication;
import com.talsatix.addressbook.AddressBookUpdater;
import com.talsatix.config.FeatureConfig;
import com.talsatix.dto.ContactDTO;
import com.talsatix.log.LogManager;

public class UpdateAddressBookCommand extends Command {
  static final String TAG = "i";

  @Override
  public final void execute() {
    if (FeatureConfig.getBoolean2("contacts_showPersonalABSection")) {
      AddressBookUpdater.getPersonalAddressBook(new OperationCallback() {
            @Override
            public final void a(int error, String errorText) {
              LogManager.logger.error(TAG+"getPersonalAddressBook():onRequestFailed() CONTACTS_SHOW_REMOTE_AB_SECTION error: "+ errorText + " responseCode: " + error);
              continueSync();
            }

            @Override
            public final void a() {
              LogManager.logger.debug(TAG + "getPersonalAddressBook():onRequestSucceded() CONTACTS_SHOW_PERSONAL_AB_SECTION");
              continueSync();
            }

            // Repeats the remote-or-local choice of the else branch below, so both paths reach the
            // same next step.
            private void continueSync() {
              if (FeatureConfig.getBoolean2("contacts_showRemoteABSection")) {
                updateRemoteAddressBook();
              } else {
                updateLocalAddressBook();
              }
            }

          }
                                                     );
    } else {
      if (FeatureConfig.getBoolean2("contacts_showRemoteABSection")) {
        updateRemoteAddressBook();
      } else {
        updateLocalAddressBook();
      }
    }
  }

  final void updateLocalAddressBook() {
    LogManager.logger.debug("updateLocalAB");
    // commit writes synchronously, so SYNC_AB_ENABLED is already false when the load thread
    // starts.
    KandyApplication.getInstance().getStartPreferences().edit().putBoolean("SYNC_AB_ENABLED", false).commit();
    // The contact load runs off the calling thread, so execute can return before it finishes.
    new Thread(new Runnable() {
          @Override
          public final void run() {
            KandyApplication.getInstance().getCommConnection().loadGsmContacts(false, true);
          }
        }
              ).start();
  }

  final void updateRemoteAddressBook() {
    // Cleared before the request is sent, whatever the request's outcome.
    KandyApplication.getInstance().getStartPreferences().edit().putBoolean("remote_ab_updated", false).commit();
    AddressBookUpdater.sendUpdateRequest(ContactDTO.ContactSource.REMOTE_AB, new OperationCallback() {
      @Override
      public final void a(int error, String errorText) {
                        LogManager.logger.error(TAG + ":updateRemoteAB sendUpdateRequest():onRequestFailed() CONTACTS_SHOW_REMOTE_AB_SECTION error: " + errorText + " responseCode: " + error);
                        updateLocalAddressBook();
                      }

             @Override
             public final void a() {
              LogManager.logger.debug(TAG + ":updateRemoteAB sendUpdateRequest():onRequestSucceded() " );
                        updateLocalAddressBook();
                      }

             });
  }
}
