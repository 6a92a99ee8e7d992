/*
 * Supplies the default texts, format patterns, Integer values, word lists and event type
 * descriptions as a ListResourceBundle keyed by numeric strings. A static block first fills an
 * insertion-ordered map from negative event type ids to four strings, and the key-value table then
 * stores that map itself as the value of "1200". Static initializers run in textual order, so the
 * map is filled before the table that refers to it is built. REFRESH_WARNING is a compile-time
 * constant, so each concatenation that uses it is folded into one string, and changing the
 * constant changes every page that embeds it. getContents hands the table to the ResourceBundle
 * machinery, and callers must read each key with the accessor that matches its value's type.
 */
package com.valdalor.webapp.ketura.constants;

import java.util.LinkedHashMap;
import java.util.ListResourceBundle;
import java.util.Map;

/**
 * With no locale suffix in its name, this is the base bundle that lookups for any locale fall back
 * to. The keys are the ones {@link L10n} names; placeholders {0}, {1}, ... are filled by
 * I18nUtils.replace. Entries 1302 to 1309 are HTML fragments shown while the service is
 * suspended, and each one that refreshes itself holds the text of entry 1300.
 */
public class L10nResourceBundle extends ListResourceBundle {

	/**
	 * Text of entry 1300, shown on every self-refreshing suspended-service page.
	 */
	private static final String REFRESH_WARNING =
		"This page refreshes itself every few seconds until the operation has finished.";

	/**
	 * Entry 1200: event type id -> { short name, description, category, extended description }.
	 * The descriptions hold the $ placeholders the event classes fill in.
	 */
	private static final Map<Integer, String[]> m_mapEventTypes = new LinkedHashMap<Integer, String[]>();

	static {
		// Each put maps a boxed negative id to a new four-element array: short name, description,
		// category, extended description, in that order. In every entry here the fourth element
		// repeats the second word for word, so editing one without the other makes them disagree.
		// The map keeps put order, and each id here is lower than the one before it, so iteration
		// runs from -1000 down to -30001. Moving a line changes that order for anything that
		// iterates the map. Keys are Integer, so a lookup with a Long key finds nothing.
		m_mapEventTypes.put(Integer.valueOf(-1000), new String[] { "Issue created", "Issue $ObjectId was created.", "Issue", "Issue $ObjectId was created." });
		// A value wrapped in \" is printed between literal double quotes. A summary changed from A
		// to B therefore reads: from "A" to "B".
		m_mapEventTypes.put(Integer.valueOf(-1001), new String[] { "Issue summary modified", "The summary of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Issue", "The summary of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-1002), new String[] { "Issue state modified", "The state of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Issue", "The state of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		// Unlike its neighbours, this description ends with $Comment after a full stop and a
		// space. If $Comment is replaced by an empty string, the text ends in a space.
		m_mapEventTypes.put(Integer.valueOf(-1003), new String[] { "Issue comment added", "A comment was added to issue $ObjectId. $Comment", "Issue", "A comment was added to issue $ObjectId. $Comment" });
		// The ids jump from -1003 to -1100 but the category stays "Issue", so the id range alone
		// does not mark where a category starts or ends.
		m_mapEventTypes.put(Integer.valueOf(-1100), new String[] { "Issue description modified", "The description of issue $ObjectId was modified.", "Issue", "The description of issue $ObjectId was modified." });
		m_mapEventTypes.put(Integer.valueOf(-1101), new String[] { "Issue fixed-in build modified", "The fixed-in build of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Issue", "The fixed-in build of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-1102), new String[] { "Issue fixed-in version modified", "The fixed-in version of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Issue", "The fixed-in version of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-1103), new String[] { "Issue type modified", "The type of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Issue", "The type of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-1104), new String[] { "Issue severity modified", "The severity of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Issue", "The severity of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-1105), new String[] { "Issue topic modified", "The topic of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Issue", "The topic of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-1106), new String[] { "Issue reported-in version modified", "The reported-in version of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Issue", "The reported-in version of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-1107), new String[] { "Issue reported-in build modified", "The reported-in build of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Issue", "The reported-in build of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		// Additions name the added item with $NewFieldValue, and the matching removal -1109 names
		// it with $OldFieldValue. The same split holds for contacts (-1110, -1111) and for topic
		// versions (-12003, -12005).
		m_mapEventTypes.put(Integer.valueOf(-1108), new String[] { "Issue attachment added", "Attachment \"$NewFieldValue\" was added to issue $ObjectId.", "Issue", "Attachment \"$NewFieldValue\" was added to issue $ObjectId." });
		m_mapEventTypes.put(Integer.valueOf(-1109), new String[] { "Issue attachment removed", "Attachment \"$OldFieldValue\" was removed from issue $ObjectId.", "Issue", "Attachment \"$OldFieldValue\" was removed from issue $ObjectId." });
		m_mapEventTypes.put(Integer.valueOf(-1110), new String[] { "Issue contact added", "Contact \"$NewFieldValue\" was added to issue $ObjectId.", "Issue", "Contact \"$NewFieldValue\" was added to issue $ObjectId." });
		m_mapEventTypes.put(Integer.valueOf(-1111), new String[] { "Issue contact removed", "Contact \"$OldFieldValue\" was removed from issue $ObjectId.", "Issue", "Contact \"$OldFieldValue\" was removed from issue $ObjectId." });
		// The second issue comes from $RelatedItem here. The alert -20017, which has the same
		// short name, uses $OtherIssueId instead, so the two entries need differently named values
		// to be filled.
		m_mapEventTypes.put(Integer.valueOf(-1112), new String[] { "Related issue added", "Issue $RelatedItem was related to issue $ObjectId.", "Issue", "Issue $RelatedItem was related to issue $ObjectId." });
		m_mapEventTypes.put(Integer.valueOf(-1113), new String[] { "Related issue removed", "Issue $RelatedItem is no longer related to issue $ObjectId.", "Issue", "Issue $RelatedItem is no longer related to issue $ObjectId." });
		// -20025 uses the same short name "Issue deleted". Several short names are shared between
		// an issue event and its alert, so only the id tells them apart.
		m_mapEventTypes.put(Integer.valueOf(-1114), new String[] { "Issue deleted", "Issue $ObjectId was deleted.", "Issue", "Issue $ObjectId was deleted." });
		m_mapEventTypes.put(Integer.valueOf(-1115), new String[] { "Issue start date modified", "The desired start date of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Issue", "The desired start date of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-1116), new String[] { "Issue end date modified", "The desired end date of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Issue", "The desired end date of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		// From here most categories get a block of one thousand ids, with the ending 000 for
		// created, 001 for modified and 002 for deleted. The task block (-13000) and the task set
		// block (-15000) depart from this further down.
		m_mapEventTypes.put(Integer.valueOf(-2000), new String[] { "Contact created", "Contact $ObjectId was created.", "Contact", "Contact $ObjectId was created." });
		// Generic modified texts carry $FieldName, so one id covers a change to any field. With
		// $FieldName "title", $ObjectId 7 and values a and b, the text reads: The title of contact
		// 7 was changed from "a" to "b".
		m_mapEventTypes.put(Integer.valueOf(-2001), new String[] { "Contact modified", "The $FieldName of contact $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Contact", "The $FieldName of contact $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-2002), new String[] { "Contact deleted", "Contact $ObjectId was deleted.", "Contact", "Contact $ObjectId was deleted." });
		m_mapEventTypes.put(Integer.valueOf(-3000), new String[] { "Contact type created", "Contact type $ObjectId was created.", "Contact type", "Contact type $ObjectId was created." });
		m_mapEventTypes.put(Integer.valueOf(-3001), new String[] { "Contact type modified", "The $FieldName of contact type $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Contact type", "The $FieldName of contact type $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-3002), new String[] { "Contact type deleted", "Contact type $ObjectId was deleted.", "Contact type", "Contact type $ObjectId was deleted." });
		m_mapEventTypes.put(Integer.valueOf(-4000), new String[] { "Country created", "Country $ObjectId was created.", "Country", "Country $ObjectId was created." });
		// Unlike the other modified entries, this one has neither $FieldName nor $ObjectId. The
		// old and new names alone identify the country.
		m_mapEventTypes.put(Integer.valueOf(-4001), new String[] { "Country modified", "Country \"$OldFieldValue\" was renamed to \"$NewFieldValue\".", "Country", "Country \"$OldFieldValue\" was renamed to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-4002), new String[] { "Country deleted", "Country $ObjectId was deleted.", "Country", "Country $ObjectId was deleted." });
		// The -5000 block holds only this modified entry, with no created or deleted id, so a get
		// of any other id in that range returns null.
		m_mapEventTypes.put(Integer.valueOf(-5000), new String[] { "Event type modified", "The $FieldName of event type $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Event type", "The $FieldName of event type $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-6000), new String[] { "User created", "User $ObjectId was created.", "User", "User $ObjectId was created." });
		m_mapEventTypes.put(Integer.valueOf(-6001), new String[] { "User modified", "The $FieldName of user $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "User", "The $FieldName of user $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-6002), new String[] { "User deleted", "User $ObjectId was deleted.", "User", "User $ObjectId was deleted." });
		// $ObjectId is the user the notification belongs to. Neither text says which notification
		// was added or removed.
		m_mapEventTypes.put(Integer.valueOf(-6003), new String[] { "Notification added", "A notification was added for user $ObjectId.", "User", "A notification was added for user $ObjectId." });
		m_mapEventTypes.put(Integer.valueOf(-6004), new String[] { "Notification removed", "A notification was removed for user $ObjectId.", "User", "A notification was removed for user $ObjectId." });
		m_mapEventTypes.put(Integer.valueOf(-6005), new String[] { "Log on", "User $ObjectId logged on.", "User", "User $ObjectId logged on." });
		m_mapEventTypes.put(Integer.valueOf(-6006), new String[] { "Log off", "User $ObjectId logged off.", "User", "User $ObjectId logged off." });
		// $ObjectId is the name given at log on and is inserted without quotes.
		m_mapEventTypes.put(Integer.valueOf(-6007), new String[] { "Log on failed", "A log on as $ObjectId failed.", "User", "A log on as $ObjectId failed." });
		// This text has no placeholder, so every occurrence reads the same. The same holds for
		// -6013, -6014, -7000, -7001, -7008, -7011, -7012 and -19998.
		m_mapEventTypes.put(Integer.valueOf(-6008), new String[] { "All non-system users deleted", "All users other than the system users were deleted.", "User", "All users other than the system users were deleted." });
		// $FieldName holds the name of the preference and is inserted without quotes, while the
		// two values are quoted.
		m_mapEventTypes.put(Integer.valueOf(-6009), new String[] { "User preference modified", "The preference $FieldName of user $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "User", "The preference $FieldName of user $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		// -6010 to -6012 record only that a change happened to the user's hours, allocation or
		// availability exception. They carry no old or new values.
		m_mapEventTypes.put(Integer.valueOf(-6010), new String[] { "User normal working hours modified", "The normal working hours of user $ObjectId were modified.", "User", "The normal working hours of user $ObjectId were modified." });
		m_mapEventTypes.put(Integer.valueOf(-6011), new String[] { "User allocation modified", "The allocation of user $ObjectId was modified.", "User", "The allocation of user $ObjectId was modified." });
		m_mapEventTypes.put(Integer.valueOf(-6012), new String[] { "User availability exception modified", "An availability exception of user $ObjectId was modified.", "User", "An availability exception of user $ObjectId was modified." });
		// -6013 and -6014 concern all users together, which is why they carry no $ObjectId.
		m_mapEventTypes.put(Integer.valueOf(-6013), new String[] { "Default availability template modified", "The default availability template of the users was modified.", "User", "The default availability template of the users was modified." });
		m_mapEventTypes.put(Integer.valueOf(-6014), new String[] { "Users normal working hours modified", "The normal working hours of the users were modified.", "User", "The normal working hours of the users were modified." });
		// This text carries only $ObjectId, so old and new values do not appear in it even if they
		// are supplied. Compare -6016, which shows both.
		m_mapEventTypes.put(Integer.valueOf(-6015), new String[] { "User password modified", "The password of user $ObjectId was changed.", "User", "The password of user $ObjectId was changed." });
		m_mapEventTypes.put(Integer.valueOf(-6016), new String[] { "User hourly cost modified", "The hourly cost of user $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "User", "The hourly cost of user $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		// The -7000 block groups system-wide events under "Miscellaneous". Its ids run from -7000
		// to -7014 with no gap.
		m_mapEventTypes.put(Integer.valueOf(-7000), new String[] { "Audit trail section deleted", "A section of the audit trail was deleted.", "Miscellaneous", "A section of the audit trail was deleted." });
		m_mapEventTypes.put(Integer.valueOf(-7001), new String[] { "Database initialized", "The database was initialized.", "Miscellaneous", "The database was initialized." });
		// -7003 identifies the word only by its old and new text and does not use $ObjectId,
		// unlike -7002 and -7004.
		m_mapEventTypes.put(Integer.valueOf(-7002), new String[] { "Stop list word created", "Stop list word $ObjectId was created.", "Miscellaneous", "Stop list word $ObjectId was created." });
		m_mapEventTypes.put(Integer.valueOf(-7003), new String[] { "Stop list word modified", "Stop list word \"$OldFieldValue\" was changed to \"$NewFieldValue\".", "Miscellaneous", "Stop list word \"$OldFieldValue\" was changed to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-7004), new String[] { "Stop list word deleted", "Stop list word $ObjectId was deleted.", "Miscellaneous", "Stop list word $ObjectId was deleted." });
		// $FieldName holds the setting's name, inserted bare, while the old and new values are
		// quoted.
		m_mapEventTypes.put(Integer.valueOf(-7005), new String[] { "System setting modified", "System setting $FieldName was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Miscellaneous", "System setting $FieldName was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		// The backup target is inserted without quotes, so the full stop follows the value
		// directly: backed up to X.
		m_mapEventTypes.put(Integer.valueOf(-7006), new String[] { "Database backup successful", "The database was backed up to $NewFieldValue.", "Miscellaneous", "The database was backed up to $NewFieldValue." });
		// Failure texts put $NewFieldValue after a colon with no closing full stop, so the
		// substituted message ends the sentence as it stands. -7009, -7010, -7013 and -7014 use
		// the same form.
		m_mapEventTypes.put(Integer.valueOf(-7007), new String[] { "Database backup failed", "The database backup failed: $NewFieldValue", "Miscellaneous", "The database backup failed: $NewFieldValue" });
		// A successful restore names no source, unlike the successful backup -7006, which names
		// its target.
		m_mapEventTypes.put(Integer.valueOf(-7008), new String[] { "Database restore successful", "The database was restored.", "Miscellaneous", "The database was restored." });
		m_mapEventTypes.put(Integer.valueOf(-7009), new String[] { "Database restore failed", "The database restore failed: $NewFieldValue", "Miscellaneous", "The database restore failed: $NewFieldValue" });
		m_mapEventTypes.put(Integer.valueOf(-7010), new String[] { "Snapshot update failed", "The update of the trend snapshots failed: $NewFieldValue", "Miscellaneous", "The update of the trend snapshots failed: $NewFieldValue" });
		// Success and failure of the same operation have separate ids (-7011 with -7013, -7012
		// with -7014), so the outcome is part of the type rather than a value.
		m_mapEventTypes.put(Integer.valueOf(-7011), new String[] { "SCM full refresh successful", "The source control associations were fully refreshed.", "Miscellaneous", "The source control associations were fully refreshed." });
		m_mapEventTypes.put(Integer.valueOf(-7012), new String[] { "SCM update check successful", "The source control associations were checked for updates.", "Miscellaneous", "The source control associations were checked for updates." });
		m_mapEventTypes.put(Integer.valueOf(-7013), new String[] { "SCM full refresh failed", "The full refresh of the source control associations failed: $NewFieldValue", "Miscellaneous", "The full refresh of the source control associations failed: $NewFieldValue" });
		m_mapEventTypes.put(Integer.valueOf(-7014), new String[] { "SCM update check failed", "The update check of the source control associations failed: $NewFieldValue", "Miscellaneous", "The update check of the source control associations failed: $NewFieldValue" });
		m_mapEventTypes.put(Integer.valueOf(-8000), new String[] { "Group created", "Group $ObjectId was created.", "Group", "Group $ObjectId was created." });
		m_mapEventTypes.put(Integer.valueOf(-8001), new String[] { "Group modified", "The $FieldName of group $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Group", "The $FieldName of group $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-8002), new String[] { "Group deleted", "Group $ObjectId was deleted.", "Group", "Group $ObjectId was deleted." });
		// A permissions change records no old or new value, and the text names only the group.
		m_mapEventTypes.put(Integer.valueOf(-8003), new String[] { "Group permissions modified", "The permissions of group $ObjectId were modified.", "Group", "The permissions of group $ObjectId were modified." });
		// The issue type, severity and state blocks (-9000, -10000, -11000) each hold exactly
		// created, modified and deleted, with the endings 000, 001 and 002.
		m_mapEventTypes.put(Integer.valueOf(-9000), new String[] { "Issue type created", "Issue type $ObjectId was created.", "Issue type", "Issue type $ObjectId was created." });
		m_mapEventTypes.put(Integer.valueOf(-9001), new String[] { "Issue type modified", "The $FieldName of issue type $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Issue type", "The $FieldName of issue type $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-9002), new String[] { "Issue type deleted", "Issue type $ObjectId was deleted.", "Issue type", "Issue type $ObjectId was deleted." });
		m_mapEventTypes.put(Integer.valueOf(-10000), new String[] { "Issue severity created", "Issue severity $ObjectId was created.", "Issue severity", "Issue severity $ObjectId was created." });
		m_mapEventTypes.put(Integer.valueOf(-10001), new String[] { "Issue severity modified", "The $FieldName of issue severity $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Issue severity", "The $FieldName of issue severity $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-10002), new String[] { "Issue severity deleted", "Issue severity $ObjectId was deleted.", "Issue severity", "Issue severity $ObjectId was deleted." });
		// The short name matches -1002, but the category here is "Issue state". The descriptions
		// show that this entry covers a change to a state's own fields, while -1002 covers one
		// issue moving between states.
		m_mapEventTypes.put(Integer.valueOf(-11000), new String[] { "Issue state created", "Issue state $ObjectId was created.", "Issue state", "Issue state $ObjectId was created." });
		m_mapEventTypes.put(Integer.valueOf(-11001), new String[] { "Issue state modified", "The $FieldName of issue state $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Issue state", "The $FieldName of issue state $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-11002), new String[] { "Issue state deleted", "Issue state $ObjectId was deleted.", "Issue state", "Issue state $ObjectId was deleted." });
		// The topic block runs from -12000 to -12017 with no gap. Besides create, modify and
		// delete it covers versions, task set links, state transitions, renames and list
		// visibility, all in category "Topic".
		m_mapEventTypes.put(Integer.valueOf(-12000), new String[] { "Topic created", "Topic $ObjectId was created.", "Topic", "Topic $ObjectId was created." });
		m_mapEventTypes.put(Integer.valueOf(-12001), new String[] { "Topic modified", "The $FieldName of topic $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Topic", "The $FieldName of topic $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-12002), new String[] { "Topic deleted", "Topic $ObjectId was deleted.", "Topic", "Topic $ObjectId was deleted." });
		// Version events put the version label in the value placeholders. Created uses
		// $NewFieldValue, deleted uses $OldFieldValue, and modified uses both, for the label
		// before and after.
		m_mapEventTypes.put(Integer.valueOf(-12003), new String[] { "Topic version created", "Version \"$NewFieldValue\" of topic $ObjectId was created.", "Topic", "Version \"$NewFieldValue\" of topic $ObjectId was created." });
		m_mapEventTypes.put(Integer.valueOf(-12004), new String[] { "Topic version modified", "Version \"$OldFieldValue\" of topic $ObjectId was changed to \"$NewFieldValue\".", "Topic", "Version \"$OldFieldValue\" of topic $ObjectId was changed to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-12005), new String[] { "Topic version deleted", "Version \"$OldFieldValue\" of topic $ObjectId was deleted.", "Topic", "Version \"$OldFieldValue\" of topic $ObjectId was deleted." });
		m_mapEventTypes.put(Integer.valueOf(-12006), new String[] { "Task set category modified", "The task set category of topic $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Topic", "The task set category of topic $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		// Associated uses $NewFieldValue and dissociated uses $OldFieldValue for the state name,
		// following the same add and remove rule as the issue entries.
		m_mapEventTypes.put(Integer.valueOf(-12007), new String[] { "Issue state associated with task set", "Issue state \"$NewFieldValue\" of topic $ObjectId was associated with a task set.", "Topic", "Issue state \"$NewFieldValue\" of topic $ObjectId was associated with a task set." });
		m_mapEventTypes.put(Integer.valueOf(-12008), new String[] { "Issue state dissociated from task set", "Issue state \"$OldFieldValue\" of topic $ObjectId was dissociated from its task set.", "Topic", "Issue state \"$OldFieldValue\" of topic $ObjectId was dissociated from its task set." });
		// A transition added or removed is named by a single quoted value, not by separate
		// from-state and to-state placeholders.
		m_mapEventTypes.put(Integer.valueOf(-12009), new String[] { "Issue state transition added", "The issue state transition \"$NewFieldValue\" was added to topic $ObjectId.", "Topic", "The issue state transition \"$NewFieldValue\" was added to topic $ObjectId." });
		m_mapEventTypes.put(Integer.valueOf(-12010), new String[] { "Issue state transition removed", "The issue state transition \"$OldFieldValue\" was removed from topic $ObjectId.", "Topic", "The issue state transition \"$OldFieldValue\" was removed from topic $ObjectId." });
		// Like -4001, this text identifies the topic only by its old and new names and does not
		// use $ObjectId.
		m_mapEventTypes.put(Integer.valueOf(-12011), new String[] { "Topic name modified", "Topic \"$OldFieldValue\" was renamed to \"$NewFieldValue\".", "Topic", "Topic \"$OldFieldValue\" was renamed to \"$NewFieldValue\"." });
		// A topic description change shows both full values, whereas the issue description change
		// -1100 shows neither.
		m_mapEventTypes.put(Integer.valueOf(-12012), new String[] { "Topic description modified", "The description of topic $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Topic", "The description of topic $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-12013), new String[] { "Topic milestone for new issues modified", "The milestone for new issues of topic $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Topic", "The milestone for new issues of topic $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		// -12014 to -12017 are two hide and show pairs, one for reported-in lists and one for
		// fixed-in lists. Each text carries only $ObjectId, and the id alone fixes the direction.
		m_mapEventTypes.put(Integer.valueOf(-12014), new String[] { "Topic hidden in reported-in lists", "Topic $ObjectId is no longer offered in reported-in lists.", "Topic", "Topic $ObjectId is no longer offered in reported-in lists." });
		m_mapEventTypes.put(Integer.valueOf(-12015), new String[] { "Topic shown in reported-in lists", "Topic $ObjectId is offered in reported-in lists.", "Topic", "Topic $ObjectId is offered in reported-in lists." });
		m_mapEventTypes.put(Integer.valueOf(-12016), new String[] { "Topic hidden in fixed-in lists", "Topic $ObjectId is no longer offered in fixed-in lists.", "Topic", "Topic $ObjectId is no longer offered in fixed-in lists." });
		m_mapEventTypes.put(Integer.valueOf(-12017), new String[] { "Topic shown in fixed-in lists", "Topic $ObjectId is offered in fixed-in lists.", "Topic", "Topic $ObjectId is offered in fixed-in lists." });
		// There is no -13002. Deleted is -13003, not the -13002 the 000/001/002 endings would
		// give, so a get of -13002 returns null.
		m_mapEventTypes.put(Integer.valueOf(-13000), new String[] { "Task created", "Task $ObjectId was created.", "Task", "Task $ObjectId was created." });
		m_mapEventTypes.put(Integer.valueOf(-13001), new String[] { "Task modified", "The $FieldName of task $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Task", "The $FieldName of task $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-13003), new String[] { "Task deleted", "Task $ObjectId was deleted.", "Task", "Task $ObjectId was deleted." });
		// Completion and the moves between lists are separate ids with no values. The task alerts
		// from -21000 also name the issue and a person.
		m_mapEventTypes.put(Integer.valueOf(-13004), new String[] { "Task completed", "Task $ObjectId was completed.", "Task", "Task $ObjectId was completed." });
		m_mapEventTypes.put(Integer.valueOf(-13005), new String[] { "Task moved to in progress", "Task $ObjectId was moved to the in-progress list.", "Task", "Task $ObjectId was moved to the in-progress list." });
		m_mapEventTypes.put(Integer.valueOf(-13006), new String[] { "Task moved to pending", "Task $ObjectId was moved to the pending list.", "Task", "Task $ObjectId was moved to the pending list." });
		// Work entries have their own -14000 block but are filed under category "Task", and
		// $ObjectId in these texts is the task, not the work entry.
		m_mapEventTypes.put(Integer.valueOf(-14000), new String[] { "Work entry created", "A work entry was created for task $ObjectId.", "Task", "A work entry was created for task $ObjectId." });
		m_mapEventTypes.put(Integer.valueOf(-14001), new String[] { "Work entry modified", "The $FieldName of a work entry of task $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Task", "The $FieldName of a work entry of task $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-14002), new String[] { "Work entry deleted", "A work entry of task $ObjectId was deleted.", "Task", "A work entry of task $ObjectId was deleted." });
		// In this block -15001 is deleted and -15002 is a summary change, so the ending 001 does
		// not mean modified here as it does in most other blocks.
		m_mapEventTypes.put(Integer.valueOf(-15000), new String[] { "Task set created", "Task set $ObjectId was created.", "Task set", "Task set $ObjectId was created." });
		m_mapEventTypes.put(Integer.valueOf(-15001), new String[] { "Task set deleted", "Task set $ObjectId was deleted.", "Task set", "Task set $ObjectId was deleted." });
		m_mapEventTypes.put(Integer.valueOf(-15002), new String[] { "Task set summary modified", "The summary of task set $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Task set", "The summary of task set $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		// A notes change records no values, whereas the summary change above records both.
		m_mapEventTypes.put(Integer.valueOf(-15003), new String[] { "Task set notes modified", "The notes of task set $ObjectId were modified.", "Task set", "The notes of task set $ObjectId were modified." });
		m_mapEventTypes.put(Integer.valueOf(-16000), new String[] { "Milestone created", "Milestone $ObjectId was created.", "Milestone", "Milestone $ObjectId was created." });
		m_mapEventTypes.put(Integer.valueOf(-16001), new String[] { "Milestone modified", "The $FieldName of milestone $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Milestone", "The $FieldName of milestone $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-16002), new String[] { "Milestone deleted", "Milestone $ObjectId was deleted.", "Milestone", "Milestone $ObjectId was deleted." });
		m_mapEventTypes.put(Integer.valueOf(-17000), new String[] { "Project created", "Project $ObjectId was created.", "Project", "Project $ObjectId was created." });
		m_mapEventTypes.put(Integer.valueOf(-17001), new String[] { "Project modified", "The $FieldName of project $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Project", "The $FieldName of project $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-17002), new String[] { "Project deleted", "Project $ObjectId was deleted.", "Project", "Project $ObjectId was deleted." });
		// The copy's name arrives in $NewFieldValue, while $ObjectId remains the project that was
		// copied.
		m_mapEventTypes.put(Integer.valueOf(-17003), new String[] { "Project duplicated", "Project $ObjectId was duplicated as \"$NewFieldValue\".", "Project", "Project $ObjectId was duplicated as \"$NewFieldValue\"." });
		// -17004 and -17007 have identical descriptions and differ only in their short names, so
		// the description text alone cannot tell them apart.
		m_mapEventTypes.put(Integer.valueOf(-17004), new String[] { "Current milestone modified", "The current milestone of project $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Project", "The current milestone of project $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-17005), new String[] { "All users' allocation to project cleared", "The allocation of all users to project $ObjectId was cleared.", "Project", "The allocation of all users to project $ObjectId was cleared." });
		m_mapEventTypes.put(Integer.valueOf(-17006), new String[] { "Project alternative modified", "The alternative of project $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Project", "The alternative of project $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		m_mapEventTypes.put(Integer.valueOf(-17007), new String[] { "Project current milestone modified", "The current milestone of project $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\".", "Project", "The current milestone of project $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\"." });
		// $UserId here is the user the alert belonged to, while -19999 uses $UserId for the user
		// who cleared it, as the wording shows.
		m_mapEventTypes.put(Integer.valueOf(-19997), new String[] { "Alert automatically cleared", "Alert $ObjectId of $UserId was cleared automatically.", "Alert", "Alert $ObjectId of $UserId was cleared automatically." });
		m_mapEventTypes.put(Integer.valueOf(-19998), new String[] { "Alert background thread failed", "The background thread that raises alerts failed.", "Alert", "The background thread that raises alerts failed." });
		m_mapEventTypes.put(Integer.valueOf(-19999), new String[] { "Alert cleared", "Alert $ObjectId was cleared by $UserId.", "Alert", "Alert $ObjectId was cleared by $UserId." });
		// The issue alerts from -20000 repeat the texts of the -1000 series with "by $UserId"
		// appended, so they need a $UserId value the plain events do not use. Their numbering
		// follows a different order: the topic change is -20000 here and -1105 there.
		m_mapEventTypes.put(Integer.valueOf(-20000), new String[] { "Issue topic updated", "The topic of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId.", "Issue alert", "The topic of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId." });
		m_mapEventTypes.put(Integer.valueOf(-20001), new String[] { "Issue summary updated", "The summary of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId.", "Issue alert", "The summary of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId." });
		m_mapEventTypes.put(Integer.valueOf(-20002), new String[] { "Issue reported-in version updated", "The reported-in version of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId.", "Issue alert", "The reported-in version of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId." });
		m_mapEventTypes.put(Integer.valueOf(-20003), new String[] { "Issue reported-in build updated", "The reported-in build of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId.", "Issue alert", "The reported-in build of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId." });
		m_mapEventTypes.put(Integer.valueOf(-20004), new String[] { "Issue fixed-in version updated", "The fixed-in version of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId.", "Issue alert", "The fixed-in version of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId." });
		m_mapEventTypes.put(Integer.valueOf(-20005), new String[] { "Issue fixed-in build updated", "The fixed-in build of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId.", "Issue alert", "The fixed-in build of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId." });
		m_mapEventTypes.put(Integer.valueOf(-20006), new String[] { "Issue state updated", "The state of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId.", "Issue alert", "The state of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId." });
		m_mapEventTypes.put(Integer.valueOf(-20007), new String[] { "Issue type updated", "The type of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId.", "Issue alert", "The type of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId." });
		m_mapEventTypes.put(Integer.valueOf(-20008), new String[] { "Issue severity updated", "The severity of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId.", "Issue alert", "The severity of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId." });
		// Like -1100, the description alert shows no values, only the issue and the user.
		m_mapEventTypes.put(Integer.valueOf(-20009), new String[] { "Issue description updated", "The description of issue $ObjectId was modified by $UserId.", "Issue alert", "The description of issue $ObjectId was modified by $UserId." });
		// In this entry and several below, $UserId comes first, so the filled sentence begins with
		// whatever $UserId is replaced by.
		m_mapEventTypes.put(Integer.valueOf(-20010), new String[] { "Issue comment added", "$UserId added a comment to issue $ObjectId.", "Issue alert", "$UserId added a comment to issue $ObjectId." });
		// $TaskSummary sits in parentheses after $TaskId. With 12 and Write tests, the text reads:
		// added task 12 (Write tests) to issue 4.
		m_mapEventTypes.put(Integer.valueOf(-20011), new String[] { "Issue task added", "$UserId added task $TaskId ($TaskSummary) to issue $ObjectId.", "Issue alert", "$UserId added task $TaskId ($TaskSummary) to issue $ObjectId." });
		m_mapEventTypes.put(Integer.valueOf(-20012), new String[] { "Issue task removed", "$UserId removed task $TaskId ($TaskSummary) from issue $ObjectId.", "Issue alert", "$UserId removed task $TaskId ($TaskSummary) from issue $ObjectId." });
		m_mapEventTypes.put(Integer.valueOf(-20013), new String[] { "Issue task modified", "$UserId modified task $TaskId ($TaskSummary) of issue $ObjectId.", "Issue alert", "$UserId modified task $TaskId ($TaskSummary) of issue $ObjectId." });
		m_mapEventTypes.put(Integer.valueOf(-20014), new String[] { "Issue desired start date updated", "The desired start date of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId.", "Issue alert", "The desired start date of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId." });
		// There is no -20016 between -20015 and -20017, so a get of -20016 returns null.
		m_mapEventTypes.put(Integer.valueOf(-20015), new String[] { "Issue desired end date updated", "The desired end date of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId.", "Issue alert", "The desired end date of issue $ObjectId was changed from \"$OldFieldValue\" to \"$NewFieldValue\" by $UserId." });
		m_mapEventTypes.put(Integer.valueOf(-20017), new String[] { "Related issue added", "$UserId related issue $OtherIssueId to issue $ObjectId.", "Issue alert", "$UserId related issue $OtherIssueId to issue $ObjectId." });
		m_mapEventTypes.put(Integer.valueOf(-20018), new String[] { "Related issue removed", "$UserId removed the relation between issue $OtherIssueId and issue $ObjectId.", "Issue alert", "$UserId removed the relation between issue $OtherIssueId and issue $ObjectId." });
		// The attachment and contact alerts use their own unquoted placeholders,
		// $AttachmentDescription and $ContactName. The plain events -1108 to -1111 quote
		// $NewFieldValue or $OldFieldValue instead.
		m_mapEventTypes.put(Integer.valueOf(-20019), new String[] { "Issue attachment added", "$UserId added attachment $AttachmentDescription to issue $ObjectId.", "Issue alert", "$UserId added attachment $AttachmentDescription to issue $ObjectId." });
		m_mapEventTypes.put(Integer.valueOf(-20020), new String[] { "Issue attachment removed", "$UserId removed attachment $AttachmentDescription from issue $ObjectId.", "Issue alert", "$UserId removed attachment $AttachmentDescription from issue $ObjectId." });
		m_mapEventTypes.put(Integer.valueOf(-20021), new String[] { "Issue contact added", "$UserId added contact $ContactName to issue $ObjectId.", "Issue alert", "$UserId added contact $ContactName to issue $ObjectId." });
		m_mapEventTypes.put(Integer.valueOf(-20022), new String[] { "Issue contact removed", "$UserId removed contact $ContactName from issue $ObjectId.", "Issue alert", "$UserId removed contact $ContactName from issue $ObjectId." });
		// The two schedule alerts name no user and no dates, and differ only in the words planned
		// and expected.
		m_mapEventTypes.put(Integer.valueOf(-20023), new String[] { "Issue desired start date not met by planned schedule", "The planned schedule does not start issue $ObjectId by its desired start date.", "Issue alert", "The planned schedule does not start issue $ObjectId by its desired start date." });
		m_mapEventTypes.put(Integer.valueOf(-20024), new String[] { "Issue desired start date not met by expected schedule", "The expected schedule does not start issue $ObjectId by its desired start date.", "Issue alert", "The expected schedule does not start issue $ObjectId by its desired start date." });
		m_mapEventTypes.put(Integer.valueOf(-20025), new String[] { "Issue deleted", "Issue $ObjectId was deleted by $UserId.", "Issue alert", "Issue $ObjectId was deleted by $UserId." });
		// In these two alerts $ObjectId is the milestone and $IssueId is the issue, the reverse of
		// the issue alerts, where $ObjectId is the issue. Their category is "Milestone alert"
		// although their ids lie among the issue alerts.
		m_mapEventTypes.put(Integer.valueOf(-20026), new String[] { "Issue added to milestone", "$UserId added issue $IssueId to milestone $ObjectId.", "Milestone alert", "$UserId added issue $IssueId to milestone $ObjectId." });
		m_mapEventTypes.put(Integer.valueOf(-20027), new String[] { "Issue removed from milestone", "$UserId removed issue $IssueId from milestone $ObjectId.", "Milestone alert", "$UserId removed issue $IssueId from milestone $ObjectId." });
		// Associating a change set is reported without $UserId, unlike most of the alerts around
		// it.
		m_mapEventTypes.put(Integer.valueOf(-20028), new String[] { "Issue change set added", "A source control change set was associated with issue $ObjectId.", "Issue alert", "A source control change set was associated with issue $ObjectId." });
		// Task alerts name the owner of the list by $FullName rather than $UserId, and $IssueId
		// gives the issue the task belongs to.
		m_mapEventTypes.put(Integer.valueOf(-21000), new String[] { "Task added to pending list", "Task $ObjectId of issue $IssueId was added to the pending list of $FullName.", "Task alert", "Task $ObjectId of issue $IssueId was added to the pending list of $FullName." });
		m_mapEventTypes.put(Integer.valueOf(-21001), new String[] { "Task removed from pending list", "Task $ObjectId of issue $IssueId was removed from the pending list of $FullName.", "Task alert", "Task $ObjectId of issue $IssueId was removed from the pending list of $FullName." });
		m_mapEventTypes.put(Integer.valueOf(-21002), new String[] { "Task removed from in-progress list", "Task $ObjectId of issue $IssueId was removed from the in-progress list of $FullName.", "Task alert", "Task $ObjectId of issue $IssueId was removed from the in-progress list of $FullName." });
		// $Parameter1 is inserted bare. With 5, the text reads: is more than 5 days after its
		// desired end date. -30001 is the same text with planned in place of expected.
		m_mapEventTypes.put(Integer.valueOf(-30000), new String[] { "Milestone expected end date late", "The expected end date of milestone $ObjectId is more than $Parameter1 days after its desired end date.", "Milestone alert", "The expected end date of milestone $ObjectId is more than $Parameter1 days after its desired end date." });
		m_mapEventTypes.put(Integer.valueOf(-30001), new String[] { "Milestone planned end date late", "The planned end date of milestone $ObjectId is more than $Parameter1 days after its desired end date.", "Milestone alert", "The planned end date of milestone $ObjectId is more than $Parameter1 days after its desired end date." });
	}

	/**
	 * Each row is a two-element key-value pair with a String key. Values are Strings, Integers,
	 * String arrays and the event map, so each key must be read with the matching accessor.
	 * getString("309") throws ClassCastException because its value is Integer 120, while
	 * getObject("309") returns it, getStringArray("1414") returns the word list, and
	 * getObject("1200") returns the map. Key numbers have gaps, such as "802" and "1532". A lookup
	 * of such a key succeeds only if a parent bundle supplies it; otherwise it throws
	 * MissingResourceException. Some values repeat under different keys, such as "2000" and
	 * "2001", so editing one does not change the other.
	 */
	static final Object[][] m_aoLocalizedResources = {
		// Business logic tier
		{ "100", "{0} (Alternative)" },
		{ "101", "{0} (Duplicate)" },
		{ "102", "M1 – First Milestone" },
		{ "103", "M2 – Second Milestone" },
		{ "104", "M3 – Third Milestone" },
		{ "105", "Issues of project {0}" },

		// Events
		{ "200", "{0} caused the following event: {1}" },
		{ "201", "\nFor more information please see {0}" },
		{ "202", "(unassigned)" },
		{ "203", "(unknown)" },
		{ "204", "<a href='{1}'>{0}</a>" },
		{ "205", "The system" },

		// Gantt charts
		{ "300", "{0} ({1} done)" },
		{ "301", "Milestones of project {0}" },
		{ "302", "As of {0}" },
		{ "303", "Show the issues of the milestone" },
		{ "304", "Current milestone" },
		{ "305", "Never completes" },
		{ "306", "Other milestones" },
		{ "307", "Planned" },
		{ "308", "Desired end date" },
		{ "309", Integer.valueOf(120) },
		{ "310", Integer.valueOf(120) },
		{ "311", Integer.valueOf(120) },
		{ "312", Integer.valueOf(120) },
		{ "400", "Active projects" },
		{ "401", "Show the milestones of the project" },
		{ "402", "Expected" },
		{ "403", "Never completes" },
		{ "404", "Planned" },
		{ "405", "Desired end date" },
		{ "406", Integer.valueOf(120) },
		{ "407", Integer.valueOf(120) },
		{ "408", Integer.valueOf(120) },
		{ "409", "Inactive projects" },
		{ "410", "Projects" },
		{ "411", "Alternative projects" },
		{ "500", "Issues of milestone {0} of project {1}" },
		{ "501", "I{0} {1} ({2} done)" },
		{ "502", "Show the issue" },
		{ "503", "Expected" },
		{ "504", "Never completes" },
		{ "505", "Planned" },
		{ "506", Integer.valueOf(120) },
		{ "507", Integer.valueOf(120) },
		{ "508", Integer.valueOf(120) },
		{ "509", "Desired end date" },
		{ "602", "yyyy" },
		{ "610", "Expected: {0}" },
		{ "611", "Planned: {0}" },
		{ "612", "never" },
		{ "613", "{0} to {1}" },
		{ "614", "{0} (never starts)" },
		{ "615", "{0}..." },

		// Allocation chart
		{ "700", "Allocation in project {0}" },
		{ "701", "{0}, {1} to {2}" },
		{ "702", "Allocated to this project (hours)" },
		{ "703", "Allocated to other projects (hours)" },
		{ "704", "Free (hours)" },
		{ "705", "Work done (hours)" },
		{ "706", Integer.valueOf(150) },
		{ "707", Integer.valueOf(150) },
		{ "708", Integer.valueOf(150) },

		// Work and cost trend charts
		{ "800", "Work trend of project {0}" },
		{ "801", "Work trend of milestone {0}" },
		{ "803", "Working days{0}, {1} to {2}" },
		{ "804", "Baseline" },
		{ "805", "Planned" },
		{ "806", "Total (done and remaining)" },
		{ "807", "Remaining" },
		{ "808", "Work done" },
		{ "809", Integer.valueOf(110) },
		{ "810", Integer.valueOf(110) },
		{ "811", Integer.valueOf(110) },
		{ "812", Integer.valueOf(110) },
		{ "900", "Cost trend of project {0}" },
		{ "901", "Cost trend of milestone {0}" },
		{ "902", "Cost ({0}), {1} to {2}" },
		{ "903", "Cost of work done" },

		// Number and percentage formats
		{ "1000", "#,##0" },
		{ "1001", "#,##0.0" },
		{ "1002", "#,##0.00" },
		{ "1010", "{0}%" },
		{ "1011", "n/a" },

		{ "1100", "<!-- Copyright (c) Valdalor. All rights reserved. -->" },

		{ "1200", m_mapEventTypes },
		{ "1201", "Any milestone in {0}" },
		{ "1202", "{0} - {1}" },
		{ "1203", "(no contacts with an e-mail address)" },
		{ "1204", "Issue I{0}: {1}" },
		{ "1205", "{0} (example database)" },

		// System settings: messages while the service is suspended
		{ "1300", REFRESH_WARNING },
		{ "1301", "<h1>The database restore has failed</h1>\n" +
				"<p>The database could not be restored. The service stays suspended; see your system administrator.</p>\n" +
				"<pre>{0}</pre>\n" },
		{ "1302", "<h1>Restoring the database</h1>\n" +
				"<p>The database is being restored. The service will resume when the restore has finished.</p>\n" +
				"<p>" + REFRESH_WARNING + "</p>\n" },
		{ "1303", "<h1>Backing up the database</h1>\n" +
				"<p>The database is being backed up. The service will resume when the backup has finished.</p>\n" +
				"<p>" + REFRESH_WARNING + "</p>\n" },
		{ "1304", "<h1>Restoring the database</h1>\n" +
				"<p>Importing table {0}: {1} rows imported so far.</p>\n" +
				"<p>" + REFRESH_WARNING + "</p>\n" },
		{ "1305", "<h1>Rebuilding the search dictionary</h1>\n" +
				"<p>The search dictionary is being rebuilt. The service will resume when it has finished.</p>\n" +
				"<p>" + REFRESH_WARNING + "</p>\n" },
		{ "1306", "<h1>Rebuilding the search dictionary</h1>\n" +
				"<p>Issue {0} of {1} indexed.</p>\n" +
				"<p>" + REFRESH_WARNING + "</p>\n" },
		{ "1307", "<h1>Switching the database</h1>\n" +
				"<p>The application is switching to another database. The service will resume when the switch has finished.</p>\n" +
				"<p>" + REFRESH_WARNING + "</p>\n" },
		{ "1308", "<h1>Switching the database has failed</h1>\n" +
				"<p>The application could not switch to the other database. The service stays suspended; see your system administrator.</p>\n" +
				"<pre>{0}</pre>\n" },
		{ "1309", "<h1>Reinitializing the database</h1>\n" +
				"<p>The database is being reinitialized. The service will resume when it has finished.</p>\n" +
				"<p>" + REFRESH_WARNING + "</p>\n" },
		{ "1310", "<h1>Reinitializing the database has failed</h1>\n" +
				"<p>The database could not be reinitialized. The service stays suspended; see your system administrator.</p>\n" +
				"<pre>{0}</pre>\n" },

		// Mandatory data of a new database
		{ "1400", "User" },
		{ "1401", "A user of the application" },
		{ "1402", "Ketura" },
		{ "1403", "m" },
		{ "1404", "h" },
		{ "1405", "d" },
		{ "1406", "w" },
		{ "1407", "mo" },
		{ "1408", "Administrators" },
		{ "1409", "Users with every permission" },
		{ "1410", "System" },
		{ "1411", "Administrator" },
		{ "1412", "Open" },
		{ "1413", "The issue is open" },
		{ "1414", new String[] { "a", "an", "and", "are", "as", "at", "be", "by", "for", "from", "in", "is",
				"it", "of", "on", "or", "that", "the", "this", "to", "was", "with" } },
		{ "1415", new String[] { "Australia", "Canada", "France", "Germany", "India", "Ireland", "Italy",
				"Japan", "Netherlands", "Spain", "United Kingdom", "United States" } },

		// Typical data of a new database
		{ "1500", "Employee" },
		{ "1501", "An employee of the organisation" },
		{ "1502", "Customer" },
		{ "1503", "A customer of the organisation" },
		{ "1504", "Contractor" },
		{ "1505", "A contractor working for the organisation" },
		{ "1506", "Special" },
		{ "1507", "Needs special attention" },
		{ "1508", "Critical" },
		{ "1509", "Stops work or loses data" },
		{ "1510", "Important" },
		{ "1511", "Impairs work but has a workaround" },
		{ "1512", "Minor" },
		{ "1513", "A small problem or a cosmetic one" },
		{ "1514", "Task Set" },
		{ "1515", "A set of tasks added to issues automatically" },
		{ "1516", "Administration" },
		{ "1517", "Administrative work" },
		{ "1518", "Problem" },
		{ "1519", "A defect or a problem" },
		{ "1520", "Meeting" },
		{ "1521", "A meeting" },
		{ "1522", "Documentation" },
		{ "1523", "Documentation work" },
		{ "1524", "Enhancement" },
		{ "1525", "An improvement or a new feature" },
		{ "1526", "Review Note" },
		{ "1527", "A note from a review" },
		{ "1528", "Requirement" },
		{ "1529", "A requirement" },
		{ "1530", "Ongoing Activity" },
		{ "1531", "Work that goes on without an end date" },
		{ "1534", "Tasks of this task set:" },
		{ "1535", "Administrative work to do:" },
		{ "1536", "Steps to reproduce:\n\nExpected result:\n\nActual result:\n" },
		{ "1537", "Agenda:\n\nAttendees:\n" },
		{ "1538", "Documents to write or update:" },
		{ "1539", "Enhancement wanted:\n\nReason:\n" },
		{ "1540", "Item reviewed:\n\nNote:\n" },
		{ "1541", "Requirement:\n\nAcceptance criteria:\n" },
		{ "1542", "Activity:" },
		{ "1544", "Deferred" },
		{ "1545", "Work on the issue is put off" },
		{ "1546", "In Progress" },
		{ "1547", "Work on the issue is in progress" },
		{ "1548", "Duplicate" },
		{ "1549", "The issue duplicates another issue" },
		{ "1550", "Not Reproducible" },
		{ "1551", "The problem could not be reproduced" },
		{ "1552", "Rejected" },
		{ "1553", "The issue was rejected" },
		{ "1554", "Resolved" },
		{ "1555", "The issue is resolved" },
		{ "1556", "Pending Resolution" },
		{ "1557", "The issue awaits its resolution" },
		{ "1558", "Users" },
		{ "1559", "Users of the application" },
		{ "1560", "Guests" },
		{ "1561", "Guests with read-only access" },
		{ "1562", "Ongoing Administrative Activity" },
		{ "1564", "Task Sets" },
		{ "1565", "Task sets added to issues automatically" },
		{ "1566", "General" },
		{ "1567", "General administration" },
		{ "1568", "Initial Version" },
		{ "1569", "The first version" },
		{ "1570", "Tasks Added Automatically" },
		{ "1571", "Tasks added to an issue automatically" },
		{ "1572", "Automatic" },
		{ "1573", "Review the issue" },
		{ "1574", "Review the issue and plan its work" },

		// Source control plugins
		{ "1600", "Perforce (p4)" },
		{ "1601", "Subversion (svn://)" },
		{ "1602", "Subversion (svn+ssh://)" },
		{ "1603", "Subversion (http://)" },
		{ "1604", "Subversion (https://)" },
		{ "1605", "Changelist {0}" },
		{ "1606", "Revision {0}" },
		{ "1607", "Perforce" },
		{ "1608", "Subversion" },
		{ "1609", "P4Web" },
		{ "1610", "The P4Web web interface of the Perforce server" },
		{ "1611", "Generic web interface" },
		{ "1612", "Any web interface, given the addresses of its pages" },
		{ "1613", "P4Web address" },
		{ "1614", "The base address of P4Web" },
		{ "1615", "For example http://host:8080/" },
		{ "1616", "Changelist page" },
		{ "1617", "The address of the page of a changelist" },
		{ "1618", "{CHANGELIST_ID} stands for the changelist number" },
		{ "1619", "Change page" },
		{ "1620", "{REVISION_PATH} stands for the file, {BEFORE} and {AFTER} for its revisions" },
		{ "1621", "The address of the page showing the change to a file" },
		{ "1622", "Generic web interface" },
		{ "1623", "Any web interface, given the addresses of its pages" },
		{ "1624", "Revision page" },
		{ "1625", "The address of the page of a revision" },
		{ "1626", "{REVISION_ID} stands for the revision number" },
		{ "1627", "Change page" },
		{ "1628", "{FILE_PATH} stands for the path of the file" },
		{ "1629", "The address of the page showing the change to a file" },
		{ "1630", "{0} (before, revision {1})" },
		{ "1631", "{0} (after, revision {1})" },
		{ "1632", "(no earlier revision)" },
		{ "1633", "(file removed)" },
		{ "1634", "ViewVC" },
		{ "1635", "The ViewVC web interface of the Subversion repository" },
		{ "1636", "ViewVC address" },
		{ "1637", "The base address of ViewVC" },
		{ "1638", "For example http://host/viewvc/" },
		{ "1639", "View issue {0}" },

		// Notifications
		{ "2000", "<a href='{2}' title='{1}'>{3}</a>" },
		{ "2001", "<a href='{2}' title='{1}'>{3}</a>" },
		{ "2002", "<a href='{1}'>{0}</a> ({2})" },
		{ "2003", "Alerts of {0}" },
		{ "2004", "{0} ({1})" },

		{ "3000", "{0} ({1})" },
		{ "3001", "None" },

		{ "4000", "Active users" },
		{ "4001", "Inactive users" }
	};

	/**
	 * Returns the shared static array itself, not a copy, so every instance of this bundle reads
	 * the same rows. ListResourceBundle calls this when it first needs to look up a key, and
	 * builds its own key table from the rows.
	 */
	@Override
	protected Object[][] getContents() {
		// Every key and value must be non-null, or the bundle's first lookup throws
		// NullPointerException.
		return m_aoLocalizedResources;
	}

}
