/*
 * Holds the string constant naming the MiPush receive permission.
 */
package com.telvenor.service.miPush;

public final class Manifest {

    public static final class permission {
        public static final String MIPUSH_RECEIVE = "cn.mewmew.project.date.lizi.permission.MIPUSH_RECEIVE";
    }

}
