package com.ixroto.kandy.api.services.a;

public enum i {
    CAR, FAX_HOME, FAX_WORK, HOME, MOBILE, OTHER, PHONE, WORK, WORK_MOBILE, WORK_PAGER
}
