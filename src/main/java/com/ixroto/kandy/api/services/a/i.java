package com.ixroto.kandy.api.services.a;

/** A phone number's type as the app names it (PhoneNumberType). */
public enum i {
    UNKNOWN, MOBILE, WORK, FAX_WORK, FAX_HOME, OTHER, CALLBACK, CAR, WORK_MOBILE, WORK_PAGER, HOME, PHONE
}
