package kd.bos.share;

/**
 * Share of a no-code form page, opened anonymously through "/share/{id}_{accountId}_{orgId}".
 */
public class NoCodeShare extends BaseShare {
}
