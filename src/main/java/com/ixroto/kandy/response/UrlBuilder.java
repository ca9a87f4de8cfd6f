/*
 * Builds a request path by chaining calls that each append one fixed segment; build returns
 * everything appended so far. Segments appear in call order, so
 * appendRoot().users().calls().build() gives SdkConfig.VERSION followed by "/users/calls".
 */
package com.ixroto.kandy.response;

import com.ixroto.kandy.config.SdkConfig;

public final class UrlBuilder
{
    /**
     * Declared as Object, but StringBuilder.append(Object) appends their toString, which is the
     * same text as the String literals.
     */
    private static final Object PATH_INVITE = "/invite";
    private static final Object PATH_JOIN = "/join";
    private static final Object PATH_LEAVE = "/leave";
    private static final Object PATH_REJECT = "/reject";

    /**
     * Never cleared, so one builder serves one path, and each further call extends that path.
     */
    private StringBuilder path = new StringBuilder();

    /**
     * Appends the version with no leading slash, so it should come first, followed by the segment
     * methods that each begin with "/".
     */
    public final UrlBuilder appendRoot()
    {
        path.append( SdkConfig.VERSION );
        return this;
    }
    public final UrlBuilder users()
    {
        path.append( "/users" );
        return this;
    }
    public final UrlBuilder calls()
    {
        path.append( "/calls" );
        return this;
    }
    public final UrlBuilder forward()
    {
        path.append( "/forward" );
        return this;
    }
    public final UrlBuilder addressBooks()
    {
        path.append( "/addressbooks" );
        return this;
    }
    public final UrlBuilder personal()
    {
        path.append( "/personal" );
        return this;
    }
    public final UrlBuilder mpv()
    {
        path.append( "/mpv" );
        return this;
    }
    public final UrlBuilder conference()
    {
        path.append( "/conference" );
        return this;
    }
    public final UrlBuilder invite()
    {
        path.append( PATH_INVITE );
        return this;
    }
    public final UrlBuilder join()
    {
        path.append( PATH_JOIN );
        return this;
    }
    public final UrlBuilder leave()
    {
        path.append( PATH_LEAVE );
        return this;
    }
    public final UrlBuilder status()
    {
        path.append( "/status" );
        return this;
    }
    public final UrlBuilder control()
    {
        path.append( "/control" );
        return this;
    }
    public final UrlBuilder reject()
    {
        path.append( PATH_REJECT );
        return this;
    }
    public final UrlBuilder contacts()
    {
        path.append( "/contacts" );
        return this;
    }
    public final UrlBuilder blocked()
    {
        path.append( "/blocked" );
        return this;
    }
    /**
     * Does not reset the builder; calling it twice with no appends in between returns the same
     * string.
     */
    public final String build()
    {
        return path.toString();
    }
    public final UrlBuilder generalReport()
    {
        path.append( "/general_report" );
        return this;
    }
    public final UrlBuilder profiles()
    {
        path.append( "/profiles" );
        return this;
    }

    public final UrlBuilder userProfiles()
    {
        path.append("/user_profiles");
        return this;
    }
    public final UrlBuilder userProfile()
    {
        path.append("/user_profile");
        return this;
    }
    public final UrlBuilder voicemail()
    {
        path.append( "/voicemail" );
        return this;
    }
    public final UrlBuilder greetings()
    {
        path.append( "/greetings" );
        return this;
    }
}
