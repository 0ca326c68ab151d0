/* Stand-in for Google+'s people API: answers the persons with the ids asked, "me" standing for the account's person. */
package com.google.android.gms.plus;

import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.Arrays;

public class People {
	public interface LoadPeopleResult extends Result {
		PersonBuffer getPersonBuffer();
	}

	public PendingResult<LoadPeopleResult> load(GoogleApiClient client, String... personIds) {
		final PersonBuffer persons = new PersonBuffer();
		for (String id : personIds) {
			// Each Person comes from its id alone, with nothing fetched, unlike the library, which
			// loads the profiles.
			persons.add(new Person("me".equals(id) ? client.account.optString("personId") : id));
		}
		Log.i(GoogleApiClient.TAG, "people " + Arrays.toString(personIds) + ": " + persons.size());
		return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
			public Status getStatus() {
				return new Status(CommonStatusCodes.SUCCESS);
			}

			public PersonBuffer getPersonBuffer() {
				return persons;
			}
		});
	}
}
