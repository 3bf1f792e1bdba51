/*
 * Tracks one registration or password-reset flow as a state machine that moves from DETAILS to
 * CODE, then through NEW_PASSWORD for resets only, then to COMPLETE; close() moves it to CLOSED
 * from any step. Each transition checks the current step and throws IllegalStateException when
 * called out of order. The reset token and its deadline are held only from resetVerified until
 * completion, a return to details, or close. Static helpers validate and normalize user input and
 * client challenges, throwing IllegalArgumentException with user-facing messages.
 */
package ru.daldevo.vpn;

import java.util.Locale;

final class AccountAccessPolicy
{
	/**
	 * Nine minutes counted from resetVerified. For example, if it is verified at now=0,
	 * resetToken(539999) succeeds and resetToken(540000) throws.
	 */
	static final long RESET_APPROVAL_TTL_MILLIS=9L*60L*1000L;
	static final long CLIENT_CHALLENGE_TTL_MILLIS=5L*60L*1000L;

	enum Mode
	{
		REGISTER,
		RESET
	}

	enum Step
	{
		DETAILS,
		CODE,
		NEW_PASSWORD,
		COMPLETE,
		CLOSED
	}

	final Mode mode;
	private Step step=Step.DETAILS;
	private String email="";
	private String resetToken="";
	private long resetDeadline;

	AccountAccessPolicy(Mode mode)
	{
		if(mode==null)throw new IllegalArgumentException("mode");
		this.mode=mode;
	}

	Step step()
	{
		return step;
	}

	String email()
	{
		return email;
	}

	String purpose()
	{
		return mode==Mode.REGISTER?"register":"password_reset";
	}

	String verifyAction()
	{
		return mode==Mode.REGISTER?"verify":"verify_password_reset";
	}

	void prepareEmail(String value)
	{
		require(Step.DETAILS);
		email=normalizeEmail(value);
	}

	void codeSent()
	{
		require(Step.DETAILS);
		if(email.isEmpty())throw new IllegalStateException("email");
		step=Step.CODE;
	}

	void resetVerified(String token,long now)
	{
		require(Step.CODE);
		// The token must be exactly 64 lowercase hex characters, and a REGISTER flow can never
		// reach NEW_PASSWORD through this method.
		if(mode!=Mode.RESET||token==null||!token.matches("[a-f0-9]{64}"))throw new IllegalArgumentException("Сервер не подтвердил восстановление. Запросите новый код.");
		resetToken=token;
		resetDeadline=now+RESET_APPROVAL_TTL_MILLIS;
		step=Step.NEW_PASSWORD;
	}

	String resetToken(long now)
	{
		require(Step.NEW_PASSWORD);
		// A negative clock value, or one at or past the deadline, clears the stored token before
		// throwing, while the step stays NEW_PASSWORD.
		if(now<0L||now>=resetDeadline)
		{
			resetToken="";
			throw new IllegalArgumentException("Время восстановления истекло. Запросите новый код.");
		}
		return resetToken;
	}

	void completed()
	{
		// Registration completes straight from CODE, but a reset must first pass through
		// NEW_PASSWORD.
		require(mode==Mode.REGISTER?Step.CODE:Step.NEW_PASSWORD);
		step=Step.COMPLETE;
		resetToken="";
		resetDeadline=0L;
	}

	void backToDetails()
	{
		// The normalized email is kept when going back to DETAILS; only the reset state is
		// cleared.
		if(step==Step.CLOSED||step==Step.COMPLETE)throw new IllegalStateException("closed");
		step=Step.DETAILS;
		resetToken="";
		resetDeadline=0L;
	}

	void close()
	{
		step=Step.CLOSED;
		email="";
		resetToken="";
		resetDeadline=0L;
	}

	private void require(Step required)
	{
		if(step!=required)throw new IllegalStateException("Invalid account access transition");
	}

	static String normalizeEmail(String value)
	{
		String normalized=value==null?"":value.trim().toLowerCase(Locale.ROOT);
		if(normalized.length()>254||!normalized.matches("[^\\s\\p{Cntrl}]+@[^\\s\\p{Cntrl}]+\\.[^\\s\\p{Cntrl}]+"))throw new IllegalArgumentException("Введите корректную электронную почту.");
		return normalized;
	}

	static String name(String value)
	{
		String normalized=value==null?"":value.trim();
		if(normalized.length()<2||normalized.length()>80||normalized.matches("(?s).*[\\p{Cntrl}].*"))throw new IllegalArgumentException("Укажите имя или псевдоним: от 2 до 80 символов.");
		return normalized;
	}

	static void password(String password,String confirmation)
	{
		if(password==null||password.length()<8||password.length()>200)throw new IllegalArgumentException("Пароль должен содержать от 8 до 200 символов.");
		if(!password.equals(confirmation))throw new IllegalArgumentException("Пароли не совпадают.");
	}

	static String code(String value)
	{
		if(value==null||!value.matches("[0-9]{4}"))throw new IllegalArgumentException("Введите четырёхзначный код из письма.");
		return value;
	}

	static void consents(boolean terms,boolean privacy)
	{
		if(!terms||!privacy)throw new IllegalArgumentException("Примите соглашение и дайте согласие на обработку данных.");
	}

	static boolean validChallenge(String challenge,String email,long expires,long now)
	{
		// The expiry must fall in the range (now, now+5 minutes]. For example, with now=1000,
		// expires values from 1001 through 301000 are accepted.
		return challenge!=null&&challenge.matches("[A-Za-z0-9_-]{16,128}")&&email!=null&&!email.isEmpty()&&email.length()<=200&&expires>now&&expires<=now+CLIENT_CHALLENGE_TTL_MILLIS;
	}
}
