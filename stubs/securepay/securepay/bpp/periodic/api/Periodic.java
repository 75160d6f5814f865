/*
 * Part of a small replacement for SecurePay's Java API, which no package registry serves (see
 * securepay.jxa.api.SecurePayXml).
 */
package securepay.bpp.periodic.api;

import securepay.jxa.api.SecurePayXml;

/**
 * A periodic message: payors and payment schedules to add, edit, delete or trigger.
 */
public class Periodic extends SecurePayXml.Message<PeriodicItem>
{
    public Periodic()
    {
        super("spxml-3.0", "Periodic", "PeriodicList", "PeriodicItem");
    }

    public PeriodicItem addItem(String clientId)
    {
        PeriodicItem item = new PeriodicItem(clientId);
        items.add(item);
        return item;
    }

    public PeriodicItem getItem(int index) { return items.get(index); }
}
