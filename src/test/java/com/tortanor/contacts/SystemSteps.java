package com.tortanor.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Service;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.tortanor.AppHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Android's own part for accounts and sync, as the system does it for the app's manifest: it
 * finds the service declared for an action, reads the account type of its meta-data, and binds it
 * to run a sync or to add an account.
 */
final class SystemSteps {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private SystemSteps() {
    }

    /** The service the manifest declares for the action. */
    private static ServiceInfo declared(String action) {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(action).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        if (found.size() != 1) {
            throw new AssertionError(found.size() + " services declared for " + action);
        }
        return found.get(0).serviceInfo;
    }

    /** The account type in the meta-data of the service declared for the action. */
    static String declaredAccountType(String action) throws Exception {
        ServiceInfo service = declared(action);
        try (XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(service.metaData.getInt(action))) {
            while (xml.next() != XmlPullParser.START_TAG) {
                // to the root element
            }
            return xml.getAttributeValue(ANDROID, "accountType");
        }
    }

    @SuppressWarnings("unchecked")
    private static IBinder bind(String action) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(declared(action).name);
        return Robolectric.setupService(type).onBind(new Intent(action));
    }

    /** The sync Android runs for an account of the type the sync adapter declares; waits until it finishes. */
    static void sync(Account account) throws Exception {
        if (!account.type.equals(declaredAccountType("android.content.SyncAdapter"))) {
            return; // Android runs a sync adapter only for accounts of its type
        }
        CountDownLatch finished = new CountDownLatch(1);
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID); // the sync manager calls it
        ISyncAdapter.Stub.asInterface(bind("android.content.SyncAdapter")).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, ContactsContract.AUTHORITY, account, new Bundle());
        ShadowBinder.reset();
        if (!finished.await(15, TimeUnit.SECONDS)) {
            throw new AssertionError("the sync did not finish");
        }
    }

    /**
     * What the native contacts app opens for the row the app's sync adapter wrote on a contact (the
     * kind res/xml/contacts.xml declares): VIEW of that data row, of its mimetype.
     */
    static Intent nativeContactsRow(String name) throws Exception {
        String kind;
        try (XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(
                declared("android.content.SyncAdapter").metaData.getInt("android.provider.CONTACTS_STRUCTURE"))) {
            while (xml.next() != XmlPullParser.START_TAG || !"ContactsDataKind".equals(xml.getName())) {
                // to the data kind
            }
            kind = xml.getAttributeValue(ANDROID, "mimeType");
        }
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID}, ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DISPLAY_NAME + "=?",
                new String[]{kind, name}, null)) {
            if (!c.moveToFirst()) {
                throw new AssertionError("no " + kind + " row on " + name);
            }
            return new Intent(Intent.ACTION_VIEW).setDataAndType(
                    android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, c.getLong(0)), kind);
        }
    }

    /**
     * The system settings' "add account" for the type: Android asks the app's authenticator, and
     * starts the screen it answers with.
     */
    static void addAccount(AppHost host, String type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        Bundle[] answer = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(bind("android.accounts.AccountAuthenticator")).addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                answer[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // the screen closed without adding an account
            }
        }, type, null, null, new Bundle());
        Intent screen = answer[0].getParcelable(AccountManager.KEY_INTENT);
        app.startActivity(screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle(500);
    }
}
