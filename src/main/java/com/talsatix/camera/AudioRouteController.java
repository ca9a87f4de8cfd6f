/*
 * Tracks which audio outputs (earpiece, speaker, wired headphones, Bluetooth) can be used and
 * switches the platform AudioManager between them. A lazily created shared instance starts with
 * earpiece and speaker available and the earpiece active. startListening registers broadcast
 * receivers for wired-headset plugs, Bluetooth ACL links and SCO state, and asks for the Bluetooth
 * headset profile proxy; stopListening undoes these. Each receiver edits the availableRoutes set,
 * falls back to the earpiece when the active route disappears, and notifies listeners.
 * setAudioRoute dispatches to three private helpers that set the speakerphone and SCO flags,
 * record activeRoute and report it to listeners.
 */
package com.talsatix.camera;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * AudioRouteController.java
 * 
 * This class controls the Audio routes, switch the Audio route between
 * Speaker, Bluetooth, etc...
 */
public class AudioRouteController implements AudioRouteControl
{
    private final String TAG = AudioRouteController.class.getSimpleName();
    /**
     * Shared instance, created on the first getInstance call and returned unchanged afterwards;
     * the constructor stays public, so other instances can still be made directly.
     */
    private static AudioRouteController  instance;
    
    /**
     * Last route recorded by the setAudioRoute helpers. The constructor ends with
     * setAudioRoute(EARPIECE), so it is non-null afterwards and isAudioRouteActive can call equals
     * on it without a check.
     */
    private AudioOutput activeRoute;
    private AudioManager audioManager;
    
    /**
     * Headset profile proxy, set in onServiceConnected only while listening. It is cleared after
     * being closed in stopToListenToBluetoothConnectionChanges, and cleared on service disconnect.
     * It is null until the proxy arrives.
     */
    @Nullable
    BluetoothHeadset                   headset;
    
    /**
     * Null on a device without Bluetooth, in which case both the Bluetooth registration and its
     * teardown only log.
     */
    BluetoothAdapter                   bluetoothAdapter;
    
    /**
     * Routes that can be chosen now. The same set object is handed to listeners, so they also see
     * later edits made to it.
     */
    HashSet<AudioOutput> availableRoutes;
    /**
     * Created on the first addListener call; until then both notify methods do nothing.
     */
    protected Set<AudioRouteListener> listeners;
    /**
     * Keeps start and stop balanced: Android throws IllegalArgumentException when unregistering a
     * receiver that is not registered, and registering twice would deliver each broadcast twice.
     */
    private boolean listening;
    
    /**
     * Constructor
     */
    public AudioRouteController()
    {
        audioManager = (AudioManager)KandyApplication.getInstance().getAppContext().getSystemService(
                Context.AUDIO_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        availableRoutes = new HashSet<AudioOutput>();
        
        com.talsatix.log.LogManager.logger
                .i("FringAudioRoutesManager:resetFringAudioRoutesManager:  ");
        availableRoutes.clear();
        // Earpiece and speaker start available; headphones and Bluetooth enter the set only
        // through the receivers once listening has started.
        availableRoutes.add(AudioOutput.EARPIECE);
        availableRoutes.add(AudioOutput.SPEAKER);
        
        // Updating all the listeners with the currently available routes
        notifyListenersAvailableRoutesChanges();
        // listeners is still null during construction, so neither this call nor the notification
        // above reaches anyone. What lasts is that speakerphone and SCO are turned off and
        // activeRoute becomes EARPIECE, because HEADPHONES is not yet in the set.
        setAudioRoute(AudioOutput.EARPIECE);
    }
    
    /**
     * Get the single ton instance.
     */
    public static AudioRouteController getInstance()
    {
        if(instance == null) {
            instance = new AudioRouteController();
        }
        return instance;
    }

    @Override
    public void addListener(AudioRouteListener listener)
    {
        if (listeners == null)
        {
            listeners = new HashSet<AudioRouteListener>();
        }
        // Listeners are kept in a HashSet, so adding the same listener twice keeps one entry and
        // notifies it once.
        listeners.add(listener);
    }
    
    @Override
    public void removeListener(AudioRouteListener listener)
    {
        // Before any addListener there is nothing to remove, so the call is ignored.
        if (listeners != null)
        {
            listeners.remove(listener);
        }
    }

    @Override
    public void startListening()
    {
        com.talsatix.log.LogManager.logger
                .i("FringAudioRoutesManager:startToListenToAudioRoutesConnectionChanges:  mIsListeningToConnectionChanges = "
                        + listening);
        // A second start while already listening would register the same receivers again; the flag
        // turns it into a no-op.
        if (!listening)
        {
            listening = true;
            startToListenToHeadsetConnectionChanges();
            startToListenToBluetoothConnectionChanges();
        }
    }
    
    @Override
    public void stopListening()
    {
        com.talsatix.log.LogManager.logger
                .i("FringAudioRoutesManager:stopToListenToAudioRoutesConnectionChanges:  mIsListeningToConnectionChanges = "
                        + listening);
        // The flag is cleared only after unregistering. onServiceConnected reads it to close a
        // proxy that arrives after this point.
        if (listening)
        {
            stopToListenToHeadsetConnectionChanges();
            stopToListenToBluetoothConnectionChanges();
            listening = false;
        }
    }
    
    /**
     * 
     * Start to listen to a headset connection and disconnection changes.
     * 
     */
    private void startToListenToHeadsetConnectionChanges()
    {
        // Register headset state
        IntentFilter headSetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
        // state at once, and a headset that is already plugged in is picked up immediately.
        KandyApplication.getInstance().getAppContext().registerReceiver(headsetPlugReceiver, headSetFilter);
    }
    
    /**
     * 
     * Start To Listen to a bluetooth headset connection changes
     * 
     */
    private void startToListenToBluetoothConnectionChanges()
    {
        // Without an adapter no Bluetooth receiver is registered. The stop path checks the same
        // null, so it never unregisters what was not registered.
        if (bluetoothAdapter == null)
        {

            com.talsatix.log.LogManager.logger
                    .i("FringAudioRoutesManager:startToListenToBluetoothConnectionChanges: mBluetoothAdapter == null");
        }
        else
        {
            // Register for ACL connections.
            com.talsatix.log.LogManager.logger
                    .i(TAG + ":startToListenToBluetoothConnectionChanges");
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // Disconnect-request and device-found intents also reach aclReceiver, but they only
            // reach its logging else branch.
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            
            IntentFilter spcoFilter = new IntentFilter();
            spcoFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            
            KandyApplication.getInstance().getAppContext().registerReceiver(aclReceiver, filter);
            KandyApplication.getInstance().getAppContext().registerReceiver(scoReceiver, spcoFilter);
            
            // Obtain the headset profile proxy
            bluetoothAdapter.getProfileProxy(KandyApplication.getInstance().getAppContext(),
                    profileListener, BluetoothProfile.HEADSET);
        }
    }
    
    @NonNull
    private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, @NonNull Intent intent)
        {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
            {
                // The state extra is 0 for unplugged and 1 for plugged. A missing extra reads as
                // -1 and lands in default, which changes neither the set nor the route.
                switch (intent.getIntExtra("state", -1))
                {
                    case 0: // Headset is unplugged
                        com.talsatix.log.LogManager.logger
                                .i("FringAudioRoutesManager:onReceive:  Headset is unplugged ");
                        // HEADPHONES leaves the set before setAudioRoute runs, so
                        // setEarpieceOrHeadphones picks EARPIECE. An active speaker or Bluetooth
                        // route is left as it is.
                        availableRoutes.remove(AudioOutput.HEADPHONES);
                        availableRoutes.add(AudioOutput.EARPIECE);
                        if (isAudioRouteActive(AudioOutput.HEADPHONES))
                        {
                            setAudioRoute(AudioOutput.EARPIECE);
                        }
                        // Event Handler
                        notifyListenersAvailableRoutesChanges();
                        break;
                    case 1: // Headset is plugged
                        com.talsatix.log.LogManager.logger
                                .i("FringAudioRoutesManager:onReceive:  Headset is plugged ");
                        // The set is edited before setAudioRoute because setEarpieceOrHeadphones
                        // picks HEADPHONES only when it is in the set. Plugging in always moves
                        // audio to headphones, even away from speaker or Bluetooth.
                        availableRoutes.add(AudioOutput.HEADPHONES);
                        availableRoutes.remove(AudioOutput.EARPIECE);
                        setAudioRoute(AudioOutput.HEADPHONES);
                        // Event Handler
                        notifyListenersAvailableRoutesChanges();
                        break;
                    default:
                        com.talsatix.log.LogManager.logger
                                .e("FringAudioRoutesManager:onReceive:  Unknown Headset state ");
                        // Unknown state
                }
            }
        }
    };
    
    @NonNull
    private BroadcastReceiver aclReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, @NonNull Intent intent)
        {
            String action = intent.getAction();
            
            // The device is used only for logging. BLUETOOTH is a single route, so it follows the
            // latest connect or disconnect event whichever device sent it.
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
            {
                com.talsatix.log.LogManager.logger
                        .i("FringAudioRoutesManager:onReceive:  action = " + action
                                + " CONNECTED bt device = " + btDevice);
                // This changes availability only; the active route stays as it is until
                // setAudioRoute(BLUETOOTH) is called.
                availableRoutes.add(AudioOutput.BLUETOOTH);
                notifyListenersAvailableRoutesChanges();
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            {
                com.talsatix.log.LogManager.logger
                        .i("FringAudioRoutesManager:onReceive:  action = " + action
                                + " DISCONNECTED bt device = " + btDevice);
                availableRoutes.remove(AudioOutput.BLUETOOTH);
                // The fallback to EARPIECE becomes HEADPHONES if a wired headset is in the set.
                if (isAudioRouteActive(AudioOutput.BLUETOOTH))
                {
                    setAudioRoute(AudioOutput.EARPIECE);
                }
                notifyListenersAvailableRoutesChanges();
            }
            else
            {
                com.talsatix.log.LogManager.logger
                        .e("FringAudioRoutesManager:onReceive:  action = " + action
                                + " bt device = " + btDevice);
            }
            
        }
    };
    
    @NonNull
    private BroadcastReceiver scoReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, @NonNull Intent intent)
        {
            // -1 covers both a missing extra and the platform's error state, so the two are logged
            // alike.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            
            String stateString = "UNKNOWN";
            switch (state)
            {
                case -1:
                    stateString = "SCO_AUDIO_STATE_ERROR";
                    break;
                case 0:
                    stateString = "SCO_AUDIO_STATE_DISCONNECTED";
                    break;
                case 1:
                    stateString = "SCO_AUDIO_STATE_CONNECTED";
                    break;
                // Only the connecting state notifies: listeners hear BLUETOOTH as active, while
                // activeRoute itself is not touched here. Connected and disconnected states are
                // only logged.
                case 2:
                    stateString = "SCO_AUDIO_STATE_CONNECTING";
                    // Event Handler
                    notifyListenersActiveRouteChanged(AudioOutput.BLUETOOTH);
                    break;
                default:
                    break;
            }
            com.talsatix.log.LogManager.logger
                    .i("FringAudioRoutesManager:BluetoothSCO:onReceive:  state = " + state + " = "
                            + stateString);
        }
    };
    
    @NonNull
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener()
    {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy)
        {
            if (profile == BluetoothProfile.HEADSET)
            {
                com.talsatix.log.LogManager.logger
                        .i("FringAudioRoutesManager:onServiceConnected:  profile = " + profile
                                + " HEADSET");
                // A proxy that arrives after stopListening is closed at once.
                if (!listening)
                {
                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                    return;
                }
                headset = (BluetoothHeadset)proxy;
                // When no device is connected, a notification is sent only if remove reports that
                // BLUETOOTH was actually in the set.
                if (headset.getConnectedDevices().isEmpty()
                        && availableRoutes.remove(AudioOutput.BLUETOOTH))
                {
                    // The fallback to EARPIECE follows the same path as an ACL disconnect.
                    if (isAudioRouteActive(AudioOutput.BLUETOOTH))
                    {
                        setAudioRoute(AudioOutput.EARPIECE);
                    }
                    notifyListenersAvailableRoutesChanges();
                }
                // The loop breaks after the first device, so any connected device adds BLUETOOTH
                // and notifies once. An empty list removes a BLUETOOTH route left from before.
                for (BluetoothDevice bluetoothDevice : headset.getConnectedDevices())
                {
                    com.talsatix.log.LogManager.logger
                            .i("FringAudioRoutesManager:onServiceConnected:  bluetoothDevice = "
                                    + bluetoothDevice);
                    availableRoutes.add(AudioOutput.BLUETOOTH);
                    // Updating all the listeners with the currently available routes
                    notifyListenersAvailableRoutesChanges();
                    break;
                }
            }
            else
            {
                com.talsatix.log.LogManager.logger
                        .i("FringAudioRoutesManager:onServiceConnected:  profile = " + profile);
            }
        }
        
        @Override
        public void onServiceDisconnected(int profile)
        {
            if (profile == BluetoothProfile.HEADSET)
            {
                com.talsatix.log.LogManager.logger
                        .i("FringAudioRoutesManager:onServiceDisconnected:  profile = " + profile
                                + " HEADSET");
                // Clearing the reference means a later stop does not close a proxy the service has
                // already dropped.
                headset = null;
                // Losing the profile service counts as losing Bluetooth, even if ACL links remain.
                availableRoutes.remove(AudioOutput.BLUETOOTH);
                if (isAudioRouteActive(AudioOutput.BLUETOOTH))
                {
                    setAudioRoute(AudioOutput.EARPIECE);
                }
                notifyListenersAvailableRoutesChanges();
            }
            else
            {
                com.talsatix.log.LogManager.logger
                        .i("FringAudioRoutesManager:onServiceDisconnected:  profile = " + profile);
            }
            
        }
    };
    
    private void stopToListenToHeadsetConnectionChanges()
    {
        // This relies on startToListenToHeadsetConnectionChanges having run first, which the
        // listening flag in stopListening ensures.
        KandyApplication.getInstance().getAppContext().unregisterReceiver(headsetPlugReceiver);
    }
    
    private void stopToListenToBluetoothConnectionChanges()
    {
        
        if (bluetoothAdapter == null)
        {
            com.talsatix.log.LogManager.logger
                    .i("FringAudioRoutesManager:startToListenToBluetoothConnectionChanges: mBluetoothAdapter == null");
        }
        else
        {
            com.talsatix.log.LogManager.logger
                    .i(TAG + ":stopToListenToBluetoothConnectionChanges");
            KandyApplication.getInstance().getAppContext().unregisterReceiver(aclReceiver);
            KandyApplication.getInstance().getAppContext().unregisterReceiver(scoReceiver);
            // headset is still null here if onServiceConnected has not run yet; that proxy is
            // closed when it arrives.
            if (headset != null)
            {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                // Cleared so that a later stop or service disconnect does not close the same proxy
                // again.
                headset = null;
            }
        }
    }
    
    /**
     * 
     * This method sets the active audio route
     * 
     * @param audioRouteType - the audio route types (Speaker, bluetooth, headphones,
     *            earpiece)
     */
    @Override
    public void setAudioRoute(@NonNull AudioOutput audioRouteType)
    {
        
        com.talsatix.log.LogManager.logger.i("FringAudioRoutesManager:setAudioRoute:  audioRouteType = "
                + audioRouteType);
        // A null argument throws NullPointerException at this switch. Any AudioOutput value not
        // listed in the cases falls through and changes nothing.
        switch (audioRouteType)
        {
            case HEADPHONES:
            case EARPIECE:
                // HEADPHONES and EARPIECE share one path, and the helper, not the argument,
                // decides the result. For example, setAudioRoute(EARPIECE) with headphones in the
                // set yields HEADPHONES, and setAudioRoute(HEADPHONES) without them yields
                // EARPIECE.
                setEarpieceOrHeadphones(audioRouteType);
                break;
            case SPEAKER:
                setSpeaker(audioRouteType);
                break;
            case BLUETOOTH:
                setBluetooth(audioRouteType);
                break;
        }
    }
    
    /**
     * 
     * This method plays the audio out of the earpiece, or out of the headphones
     * when they are plugged in
     * 
     * @param audioRouteType - headphones or the normal earpiece
     */
    private void setEarpieceOrHeadphones(AudioOutput audioRouteType)
    {
        com.talsatix.log.LogManager.logger
                .i("FringAudioRoutesManager:setEarpieceOrHeadphones:  ");
        // The AudioManager calls are the same for EARPIECE and HEADPHONES; the branch below only
        // chooses which route is recorded and reported.
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);
        
        AudioOutput route = AudioOutput.EARPIECE;
        
        if (availableRoutes.contains(AudioOutput.HEADPHONES))
        {
            route = AudioOutput.HEADPHONES;
        }
        
        activeRoute = route;
        notifyListenersActiveRouteChanged(route);
    }
    
    private void setBluetooth(AudioOutput audioRouteType)
    {
        com.talsatix.log.LogManager.logger.i("FringAudioRoutesManager:setBluetooth:  isBluetoothScoOn = "
                + audioManager.isBluetoothScoOn()
                + " isBluetoothScoAvailableOffCall = "
                + audioManager.isBluetoothScoAvailableOffCall());
        // activeRoute becomes BLUETOOTH at once. This happens without checking availableRoutes and
        // without waiting for the SCO link, which startBluetoothSco sets up asynchronously and
        // scoReceiver later logs.
        audioManager.setSpeakerphoneOn(false);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        activeRoute = AudioOutput.BLUETOOTH;
        notifyListenersActiveRouteChanged(activeRoute);
    }
    
    /**
     * 
     * Set speaker on
     * 
     * @param audioRouteType - audioRouteType
     */
    private void setSpeaker(AudioOutput audioRouteType)
    {
        com.talsatix.log.LogManager.logger.i("FringAudioRoutesManager:setSpeaker:  ");
        // Mirrors setEarpieceOrHeadphones except that the speakerphone is switched on. The SCO
        // link is torn down whether or not one was open.
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(true);
        activeRoute = AudioOutput.SPEAKER;
        notifyListenersActiveRouteChanged(AudioOutput.SPEAKER);
    }
    
    /**
     * Returns the active route.
     * 
     * @return the active route
     */
    @Override
    public AudioOutput getActiveRoute()
    {
        return activeRoute;
    }

    @Override
    public boolean isAudioRouteAvailable(AudioOutput routeType)
    {
        com.talsatix.log.LogManager.logger
                .i("FringAudioRoutesManager:isAudioRouteAvailable: " + routeType
                        + " mAvailableAudioRoutes = " + availableRoutes);
        // Plain membership in availableRoutes; it says nothing about whether the route is active.
        if (availableRoutes.contains(routeType))
        {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean isAudioRouteActive(AudioOutput audioRouting)
    {
        com.talsatix.log.LogManager.logger
                .i(TAG + ":isAudioRouteActive audioRouting: " + audioRouting);
        // Compares against the route recorded by the setAudioRoute helpers, not the platform's
        // actual output; scoReceiver's BLUETOOTH notice does not change it.
        if (activeRoute.equals(audioRouting))
        {
            return true;
        }
        return false;
    }
    
    //************************************************************************
    // Event Handlers
    //************************************************************************
    
    private void notifyListenersActiveRouteChanged(AudioOutput audioRouteType)
    {
        // Runs synchronously on the caller's thread. From the receivers this is the main thread,
        // since they are registered without a Handler.
        if (listeners != null)
        {
            for (AudioRouteListener stateListener : listeners)
            {
                stateListener.onActiveAudioRouteChanged(audioRouteType);
            }
        }
    }
        
    private void notifyListenersAvailableRoutesChanges()
    {
        if (listeners != null)
        {
            for (AudioRouteListener stateListener : listeners)
            {
                // Every listener gets the live availableRoutes set, not a copy.
                stateListener.onAvailableAudioRoutesChanged(availableRoutes);
            }
        }
    }
}
