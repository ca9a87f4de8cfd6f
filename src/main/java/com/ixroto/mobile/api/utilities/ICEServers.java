package com.ixroto.mobile.api.utilities;

import java.util.Collection;
import java.util.HashMap;

/** The ICEServers class lets developers pass the list of ice servers to be used the WebRTC/ICE
 *  while forming the interactive Connectivity. It contains the relevant set of server details. */
public class ICEServers {

    /**
     * Servers are keyed by URL, so adding the same URL again replaces the earlier credentials.
     * HashMap keeps no order, so servers do not come back in the order they were added.
     */
    private HashMap<String, ICEServer> iceServerHashMap;
    public ICEServers() {
        iceServerHashMap = new HashMap<>();
    }

    /**
     * Adds ICE server URL details to the list.
     * @param url URL of the ICE server. Sample URL will look like "stun:8.8.8.8:8080".
     *            A null or empty url is logged as an error and not added.
     */
    public void addICEServer(String url) throws IllegalArgumentException {
        // Passes empty strings because the three-argument form rejects a null username or
        // password.
        addICEServer(url, "", "");
    }

    /**
     *  Adds ICE server URL details including user credentials to the list.
     * @param url URL of the ICE server. Sample URL will look like "stun:8.8.8.8:8080".
     * @param username Username of ICE server.
     * @param password Password of ICE server.
     */
    public void addICEServer(final String url, final String username, final String password) {
        // Bad input is logged and dropped. Nothing is thrown and the map is left unchanged.
        if (url == null || url.length() == 0) {
            LogManager.log(Constants.LogLevel.ERROR, "ICEServers",
                    "URL value cannot be null or empty");
            return;
        }
        // Empty strings are accepted here; only null is rejected.
        if (username == null || password == null) {
            LogManager.log(Constants.LogLevel.ERROR, "ICEServers",
                    "Username and password cannot be null, use empty string instead");
            return;
        }
        ICEServer iceServer = new ICEServer(url, username, password);
        iceServerHashMap.put(url, iceServer);
    }

    /**
     * Return list of ICE servers added so far.
     * @return Returns the collection of ICE servers details.
     */
    public Collection<ICEServer> getIceServers() {
        // This is the map's live values view. Servers added later show up in it, and removing
        // through it removes from the map.
        return iceServerHashMap.values();
    }

    /**
     * This class represents ICE server's URL and credential information required by WebRTC
     * library/engine for forming interactive Connectivity Establishment. <BR>
     * It contains parameters defining url, username and password.
     */
    public class ICEServer {
        /**
         * This field holds the url parameter passed to the constructor.
         */
        private String URL = "";
        private String Username = "";
        private String Password = "";
        /**
         * Every field is overwritten here, so the "" initializers only matter before construction
         * finishes.
         */
        protected ICEServer(final String url, final String username, final String password) {
            this.URL = url;
            this.Username = username;
            this.Password = password;
        }

        /** This method will return the Input password
         * passed to the constructor.
         * @return String returns the input value of Password.
         * */
        public String getPassword() {
            return this.Password;
        }

        /**
         * This method will return the Input URL
         * The URL will be in the format "stun:8.8.8.8:8080".
         * @return String returns the value of URL passed to the constructor.
         * */
        public String getUrl() {
            return this.URL;
        }
        /** This method will return the Input User name
         * passed to the constructor.
         * @return String returns the value of User name.
         * */
        public String getUsername() {
            return this.Username;
        }
    }
}
