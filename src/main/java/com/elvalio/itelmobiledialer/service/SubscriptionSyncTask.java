/*
 * Brings presence subscriptions in line with the contact numbers. Numbers that are watched but no
 * longer in contacts are removed from presenceList and watchedNumbers and unsubscribed. New
 * contact numbers are added along with their contact name, and then sendSubscriptions runs.
 */
package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import java.util.ArrayList;

final class SubscriptionSyncTask implements Runnable
{
  final ContactsObserver	observer;

  SubscriptionSyncTask(final ContactsObserver observer)
  {
    this.observer = observer;
  }

  @Override
  public final void run()
  {
    final ArrayList<String> data = new ArrayList<String>(
        com.elvalio.itelmobiledialer.util.ContactUtil.getContactNumbers(DialerService.instance));
    final ArrayList<String> toUnsub = new ArrayList<String>(
        DialerService.presenceList.getNumbers());

    // Example: contacts {A,B} and presence {B,C} leave toUnsub as {C}; later, data shrinks to {A},
    // the only new entry.
    toUnsub.removeAll(data);

    for (int i = 0; i < toUnsub.size(); i++)
    {
      DialerService.presenceList.remove( toUnsub.get(i) );
      DialerService.watchedNumbers.remove( toUnsub.get(i) );

      // An unsubscribe is sent only for numbers the presence manager reports as subscribed.
      if (observer.service.presenceManager.isSubscribed( toUnsub.get(i) ))
      {
        observer.service.presenceManager.unsubscribe( toUnsub.get(i) );
        Log.i("jdoe", "jdoe testing sending unsubsribe" + toUnsub.get(i));
      }
    }

    data.removeAll(DialerService.presenceList.getNumbers());
    for (int i = 0; i < data.size(); i++)
    {
      DialerService.presenceList.put( data.get(i),
          com.elvalio.itelmobiledialer.util.ContactUtil.getContactName(observer.service, data.get(i)));
      DialerService.watchedNumbers.add( data.get(i) );
      Log.i("jdoe", "jdoe testing sending subscribe" + data.get(i));
    }

    observer.service.presenceManager.sendSubscriptions();
  }
}
