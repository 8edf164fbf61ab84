/*
 * Contract for a share service over share type T: create a share, cancel it by id or URL, and look
 * it up by id or URL.
 */
package kd.bos.share.service;

public interface ShareSerivce<T> {
    String share(T t);

    void cancelShareById(String id);

    void cancelShareByUrl(String url);

    T getShareById(String id, String acid);

    T getShareByUrl(String url);
}
