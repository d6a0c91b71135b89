package pl.bramevex.myconf.bcards;

import android.content.Context;

import java.util.Iterator;
import java.util.List;

import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.gson.model.bcards.BusinessCard;
import pl.bramevex.myconf.notes.OfflineStorage;
import pl.bramevex.myconf.user.settings.CurrentCongress;

/**
 * <p>
 * Class for persisting {@link BusinessCard}s
 * </p>
 *
 */

public class BCardsManager {
    public static final String BUSINESS_CARDS_FILENAME = "bcards";
    public static final String BUSINESS_CARDS_KEY = "businessCards";

    /**
     * <b>syncronized</b> - Persist {@link BusinessCard}
     *
     * @param ctx
     * @param currentCongress current congress
     * @param businessCard    The one to persist - can have <code>null</code> string
     */
    public synchronized void persist(Context ctx,
                                     CurrentCongress currentCongress, BusinessCard businessCard) {

        // Phones are cleaned before hashing, so the storage key below comes from the cleaned card.
        clean(businessCard);

        // The key is the card's hashCode as a string, so two cards with equal hash codes share one
        // key in the congress file.
        OfflineStorage.put(ctx, getBusinessCardsFilename(currentCongress),
                String.valueOf(businessCard.hashCode()), businessCard, BusinessCard.class);
    }

    /**
     * <b>syncronized</b>
     *
     * @param ctx
     * @param currentCongress current congress
     * @return All previously persisted {@link BusinessCard}
     */
    public synchronized List<BusinessCard> getBusinessCards(Context ctx,
                                                            CurrentCongress currentCongress) {
        return OfflineStorage.getAll(ctx, getBusinessCardsFilename(currentCongress),
                BusinessCard.class);
    }

    /**
     * <b>syncronized</b>
     *
     * @param ctx
     * @param key             given key
     * @param currentCongress current congress
     * @return Previously persisted {@link BusinessCard} by given key
     */
    public synchronized BusinessCard getBusinessCard(Context ctx,
                                                     String key, CurrentCongress currentCongress) {

        return OfflineStorage.get(ctx, getBusinessCardsFilename(currentCongress), key,
                BusinessCard.class);
    }

    /**
     * <b>syncronized</b>
     *
     * @param ctx
     * @param currentCongress current congress
     * @param businessCard    Given {@link BusinessCard}
     */
    public synchronized void removeBusinessCard(Context ctx,
                                                CurrentCongress currentCongress, BusinessCard businessCard) {
        // Removal reads the congress's whole list, drops the card and writes the list back;
        // nothing is written when the list is null, empty or lacks the card.
        List<BusinessCard> allCards = getBusinessCards(ctx, currentCongress);

        if (allCards != null && !allCards.isEmpty() && allCards.contains(businessCard)) {
            // List.remove drops only the first element equal to the card.
            allCards.remove(businessCard);
            OfflineStorage.putAll(ctx, getBusinessCardsFilename(currentCongress), allCards,
                    BusinessCard[].class);
        }

    }

    /**
     * Take the file name for {@link BusinessCard}s for given congress
     *
     * @param currentCongress Current congress
     * @return filename dedicated for {@link BusinessCard}.
     */
    private String getBusinessCardsFilename(CurrentCongress currentCongress) {
        // Each congress has its own file, e.g. congress id 7 gives "bcards_7".
        return "bcards_" + currentCongress.getCongressId();
    }

    /**
     * Is support for {@link BusinessCard} enabled for given congress?
     *
     * @param ctx
     * @param currentCongress
     * @return <code>true</code> if support for {@link BusinessCard} enabled.
     * Otherwise <code>false</code>
     */
    public static boolean isBusinessCardsEnabled(Context ctx,
                                                 CurrentCongress currentCongress) {

        AvailableCongresses c = currentCongress.getCongressObject();

        // Enabled only when the congress's getAndP map holds "businessCards" with exactly "true";
        // no map or no key gives false.
        if (c.getAndP() != null && c.getAndP().containsKey(BUSINESS_CARDS_KEY)) {
            return c.getAndP().get(BUSINESS_CARDS_KEY).equals("true");
        } else {
            return false;
        }
    }

    /**
     * Drops null and empty phone entries in place through the iterator, so the list is not
     * modified behind the loop; a null or empty list is left as is.
     */
    private void clean(BusinessCard businessCard) {
        if (businessCard.getPhoneNumbers() != null
                && businessCard.getPhoneNumbers().size() > 0) {

            Iterator<String> phones = businessCard.getPhoneNumbers().iterator();
            while (phones.hasNext()) {
                String phone = phones.next();
                if (phone == null || phone.isEmpty()) {
                    phones.remove();
                }
            }
        }
    }
}
