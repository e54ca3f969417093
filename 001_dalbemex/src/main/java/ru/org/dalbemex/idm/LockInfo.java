package ru.org.dalbemex.idm;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Invalid password attempts and lockout, as OpenAM keeps them in sunAMAuthInvalidAttemptsData.
 * Times are in milliseconds.
 */
public class LockInfo {
	static final String		format					= "<InvalidPassword><InvalidCount>{0}</InvalidCount><LastInvalidAt>{1}</LastInvalidAt><LockedoutAt>{2}</LockedoutAt><ActualLockoutDuration>{3}</ActualLockoutDuration><NoOfTimesLocked>{4}</NoOfTimesLocked></InvalidPassword>";
	/**
	 * Each {n} placeholder becomes a digit group. The pattern therefore matches only text in the
	 * exact marshalled shape: fields in this order, no spaces and no signs.
	 */
	static final Pattern	pattern					= Pattern.compile(format.replaceAll("\\{\\d\\}", "(\\\\d+)"));
	public int				invalidCount			= 0;
	public long				lastInvalidAt			= 0;
	public long				lockedoutAt				= 0;
	public long				actualLockoutDuration	= 0;
	public int				noOfTimesLocked			= 0;

	/**
	 * @return the attempts data read from its text, or null when it is blank or unreadable
	 */
	public static LockInfo unmarshal(String data) {
		// defaultString turns null into an empty string, which fails the match and yields null.
		Matcher matcher = pattern.matcher(StringUtils.defaultString(data));
		if (!matcher.matches()) {
			return null;
		}
		LockInfo info = new LockInfo();
		info.invalidCount = Integer.parseInt(matcher.group(1));
		info.lastInvalidAt = Long.parseLong(matcher.group(2));
		info.lockedoutAt = Long.parseLong(matcher.group(3));
		info.actualLockoutDuration = Long.parseLong(matcher.group(4));
		info.noOfTimesLocked = Integer.parseInt(matcher.group(5));
		return info;
	}

	public String marshal() {
		// String.valueOf keeps MessageFormat from grouping digits, so 1500 is written as 1500, not
		// 1,500, and unmarshal can read it back.
		return MessageFormat.format(format, String.valueOf(invalidCount), String.valueOf(lastInvalidAt), String.valueOf(lockedoutAt), String.valueOf(actualLockoutDuration), String.valueOf(noOfTimesLocked));
	}

	/**
	 * @return whether a lockout is in force now
	 */
	public boolean isLocked() {
		// A lockedoutAt of 0 means never locked. A lock at 1000 with a duration of 60000 holds
		// until 61000.
		return lockedoutAt > 0 && System.currentTimeMillis() < lockedoutAt + actualLockoutDuration;
	}
}
