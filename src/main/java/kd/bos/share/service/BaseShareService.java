/*
 * Implements the share service for BaseShare with bodies that do nothing. share and both lookups
 * return null, and the two cancel methods have no effect, so callers get null for every result.
 */
package kd.bos.share.service;

import kd.bos.share.BaseShare;

public class BaseShareService implements ShareSerivce<BaseShare> {

    @Override
    public String share(BaseShare share) {
        return null;
    }

    @Override
    public void cancelShareById(String id) {

    }

    @Override
    public void cancelShareByUrl(String url) {

    }

    @Override
    public BaseShare getShareById(String id, String acid) {
        return null;
    }

    @Override
    public BaseShare getShareByUrl(String url) {
        return null;
    }
}
