/*
 * Runs the sign-in flow for the Privonor login service and turns the outcome into an Either<Error,
 * LoginInfo> given to a callback on the main thread. Args holds the login UUID, OAuth2 client ID,
 * optional locale and an OpenMode. startInternal initializes XLogin, tries the stored token, and
 * can open ProxyActivity so the login widget runs from it; refreshToken hands saved token data to
 * XLogin and asks it to refresh. Both flows complete a CompletableFuture from tasks scheduled on
 * the main thread, and XLogin is always initialized before any token call.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback;
import com.privonor.android.login.callback.RefreshTokenCallback;
import com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback;

import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public final class LoginPrivonorWidget
{
	/**
	 * Immutable argument set; each with* method returns a new Args with one value changed and the
	 * others copied by reference.
	 */
	public static final class Args
	{
		public Args(LoginUuid loginUuid, OAuth2ClientId oAuth2ClientId)
		{
			// Defaults to no locale and SilentWithInteractiveFallback, so a stored token is tried
			// before the widget opens.
			this(loginUuid, oAuth2ClientId, null, OpenMode.SilentWithInteractiveFallback);
		}

		public Args(LoginUuid loginUuid, OAuth2ClientId oAuth2ClientId, LocaleInfo localeInfo, OpenMode openMode)
		{
			loginUuid_ = loginUuid;
			oAuth2ClientId_ = oAuth2ClientId;
			localeInfo_ = localeInfo;
			openMode_ = openMode;
		}

		@Nullable public LocaleInfo getLocale()
		{
			return localeInfo_;
		}

		@NonNull public LoginUuid getLoginUuid()
		{
			return loginUuid_;
		}

		@NonNull public OAuth2ClientId getOAuth2ClientId()
		{
			return oAuth2ClientId_;
		}

		@NonNull public OpenMode getOpenMode()
		{
			return openMode_;
		}

		/**
		 * Called for each XLogin.init, so both flows use the same UUID and client ID as this Args.
		 */
		@NonNull LoginConfig toLoginConfig()
		{
			return AuthUtilsPrivonor.makeLoginConfig(loginUuid_, oAuth2ClientId_);
		}

		@NonNull public Args withLocale(LocaleInfo value)
		{
			return new Args(getLoginUuid(), getOAuth2ClientId(), value, getOpenMode());
		}

		@NonNull public Args withLoginUuid(LoginUuid value)
		{
			return new Args(value, getOAuth2ClientId(), getLocale(), getOpenMode());
		}

		@NonNull public Args withOAuth2ClientId(OAuth2ClientId value)
		{
			return new Args(getLoginUuid(), value, getLocale(), getOpenMode());
		}

		@NonNull public Args withOpenMode(OpenMode value)
		{
			return new Args(getLoginUuid(), getOAuth2ClientId(), getLocale(), value);
		}

		@Nullable private final LocaleInfo localeInfo_;
		@NonNull private final LoginUuid loginUuid_;
		@NonNull private final OAuth2ClientId oAuth2ClientId_;
		@NonNull private final OpenMode openMode_;
	}


	public enum OpenMode
	{
		// Never opens Privonor Login widget; fails if no valid login information is present.
		Silent,

		// Will attempt to open Privonor Login in interactive mode if silent login has failed.
		SilentWithInteractiveFallback,

		// Will always open Privonor Login in interactive mode.
		Interactive;
	}

	/**
	 * Reads the token XLogin holds now; the expiry is in seconds and becomes a Date in
	 * milliseconds, e.g. 1700000000 gives 1700000000000 ms. A missing expiry or a token that
	 * cannot be refreshed leaves that LoginInfo field null.
	 */
	@NonNull private static Either<Error, LoginInfo> makeResultForCurrentToken()
	{
		// A Left from getCurrentAuthToken passes through unchanged; only a Right is wrapped in
		// LoginInfo.
		return (AuthUtilsPrivonor.getCurrentAuthToken()
			.mapRight(accessToken -> new LoginInfo(
				accessToken, (XLogin.canRefreshToken() ? XLogin.getRefreshToken() : null),
				Optional.ofNullable(XLogin.getTokenExpireTime()).map(timeout -> new Date(timeout * 1000L)).orElse(null)
			))
		);
	}

	/**
	 * Hands saved token data to XLogin and asks it to refresh; with canFallbackToInteractive set,
	 * any failure starts the interactive flow with the same Args instead.
	 */
	public static void refreshToken(@NonNull final LoginInfo refreshInfo, @NonNull final Context context,
		@NonNull Args args, boolean canFallbackToInteractive, @NonNull final Consumer<Either<Error, LoginInfo>> callback
	)
	{
		final var future = new CompletableFuture<Either<Error, LoginInfo>>();
		// All XLogin work runs in this scheduled task and the method returns at once; the future
		// is completed later from the task or from an XLogin callback.
		MainThreadScheduler.schedule(() -> {
			var refreshToken = refreshInfo.getRefreshToken();
			// Without a refresh token nothing is sent to XLogin and the future fails at once.
			if (refreshToken.isPresent())
			{
				var stopWatch = new StartStopWatch();
				try
				{
					XLogin.init(context, args.toLoginConfig());
					stopWatch.stop(false, "[RefreshToken] Initialized XLogin", Logger::debug);

					// No stored expiry means the current time is used, so the token is treated as
					// expiring now.
					Date expiryTime = refreshInfo.getTokenExpiryTime().orElseGet(() -> new Date());
					Logger.debug(String.format(Locale.getDefault(),
						"[RefreshToken] Updating token data (expiryTime=%s)",
						expiryTime
					));
					// Converts the Date to whole seconds by truncating division, e.g.
					// 1700000000500 ms becomes 1700000000.
					XLogin.setTokenData(refreshInfo.getToken().getToken(), refreshToken.get(),
						expiryTime.getTime() / 1000L
					);

					// Asked after setTokenData so the check sees the data just set.
					if (XLogin.canRefreshToken())
					{
						XLogin.refreshToken(new RefreshTokenCallback()	{
							@Override public void onError(@Nullable Throwable e, @NonNull String errorMessage) {
								var err = Error.forThrowable(
									String.format(Locale.getDefault(),
										"Received a failure callback from Privonor:\n%s",
										errorMessage
									), e
								);
								Logger.error(err.withPrefix("[RefreshToken]"));
								FutureUtils.completeAsLeft(future, err);
							}

							@Override public void onSuccess() {
								Logger.debug("[RefreshToken] Received a success callback from Privonor");
								// On success the refreshed token is read back from XLogin rather
								// than from the callback.
								future.complete(makeResultForCurrentToken());
							}
						});
					} else {
						FutureUtils.completeAsError(future,
							"The login token cannot be refreshed due to the invalid refresh data"
						);
					}
				}
				catch (Exception e)
				{
					Logger.errorD("Failed to refresh the login token", e);
					FutureUtils.completeAsError(future, "Failed to refresh the login token", e);
				}
			} else {
				FutureUtils.completeAsError(future,
					"A valid refresh token is required to be able to refresh the login token"
				);
			}
		});
		// Every Left, whatever its cause, goes to startInternal when fallback is allowed,
		// otherwise it is passed on; the final result reaches the callback through a main-thread
		// task.
		FutureUtils.ifCompleted(FutureUtils.flatMapLeft(future, e -> (
			canFallbackToInteractive ? startInternal(context, args) : FutureUtils.completedAsLeft(e)
		)), result -> MainThreadScheduler.schedule(() -> callback.accept(result)));
	}

	/**
	 * Public entry for the login flow; the result is delivered through a main-thread task, not on
	 * the caller's stack.
	 */
	public static void start(@NonNull Context context, @NonNull Args args,
		@NonNull Consumer<Either<Error, LoginInfo>> callback
	)
	{
		FutureUtils.ifCompleted(startInternal(context, args), result ->
			MainThreadScheduler.schedule(() -> callback.accept(result))
		);
	}

	/**
	 * Returns a future that a main-thread task completes later; exceptions thrown while setting up
	 * are caught and become a Left.
	 */
	@SuppressWarnings("CheckResult")
	@NonNull static CompletableFuture<Either<Error, LoginInfo>> startInternal(@NonNull Context context,
		@NonNull Args args
	)
	{
		final var future = new CompletableFuture<Either<Error, LoginInfo>>();
		MainThreadScheduler.schedule(() -> {
			var stopWatch = new StartStopWatch();
			// The proxy is opened from this Activity, so any other Context fails without touching
			// XLogin.
			if (context instanceof Activity)
			{
				try
				{
					final var activity = (Activity)context;

					XLogin.init(context, args.toLoginConfig());
					stopWatch.stop(false, "Initialized XLogin", Logger::debug);

					// Handle silent login step if it is required.
					boolean openInteractive = true;
					// Silent with a stored token completes with it; Silent without one fails;
					// SilentWithInteractiveFallback without one goes on to the widget; Interactive
					// skips this check.
					if (args.getOpenMode() == OpenMode.Silent
							||
						args.getOpenMode() == OpenMode.SilentWithInteractiveFallback)
					{
						// asRight yields an Optional holding the LoginInfo when the current token
						// is valid.
						var result = makeResultForCurrentToken().asRight();
						if (result.isPresent())
						{
							FutureUtils.completeAsRight(future, result.get());
							openInteractive = false;
						}
						else if (args.getOpenMode() != OpenMode.SilentWithInteractiveFallback)
						{
							openInteractive = false;
							FutureUtils.completeAsError(future,
								"Were unable to login silently as no valid login information was present"
							);
						}
					}

					if (openInteractive)
					{
						// The widget is started from the proxy once it opens, and its result
						// arrives in the close callback, so both callbacks complete the one
						// future.
						ProxyActivity.open(activity, new ProxyActivity.IListener() { // Interactive login step.
							@Override public void onProxyActivityClosed(@Nullable ProxyActivity.Result result) {
								stopWatch.stop(false, "Closed the authentication widget's proxy activity",
									Logger::debug
								);
								// A null result means the proxy closed without an activity result,
								// through onResume or onDestroy.
								if (result != null)
								{
									// XLogin reads the proxy's request code, result code and data
									// and reports cancel, error or success.
									XLogin.finishAuthWithPrivonorWidget(
										activity, result.getRequestCode(), result.getCode(), result.getData(),
										new FinishPrivonorWidgetAuthCallback() {
											@Override public void onAuthCancelled() {
												Logger.verbose("Authentication via the widget has been canceled.");
												stopWatch.stop(false, "Authentication widget cancelled", Logger::debug);
												FutureUtils.completeAsError(future,
													"Authentication using the widget has been canceled."
												);
											}

											@Override public void onAuthError(Throwable e, String errorMessage) {
												stopWatch.stop(false, "Authentication widget failed", Logger::debug);
												FutureUtils.completeAsError(future, String.format(
													Locale.getDefault(),
													"Authentication using the widget has failed (%s).",
													errorMessage
												), e);
											}

											@Override public void onAuthSuccess() {
												Logger.verbose(
													"Authentication using the widget has been successful."
												);
												stopWatch.stop(false, "Authentication widget succeeded",
													Logger::debug
												);
												// As in refresh, success reads the token back from
												// XLogin.
												future.complete(makeResultForCurrentToken());
											}
										}
									);
								} else {
									FutureUtils.completeAsError(future,
										"Privonor Login activity closed unexpectedly."
									);
								}
							}

							@Override public void onProxyActivityOpened(Activity activity) {
								stopWatch.stop(false, "Opened a proxy activity for authentication widget",
									Logger::debug
								);
								// The locale is sent as its toString value, or null when Args has
								// none.
								XLogin.startAuthWithPrivonorWidget(activity, new StartPrivonorWidgetAuthCallback() {
									@Override public void onAuthStarted() {
										Logger.verbose("Authentication widget has been successfully opened.");
										stopWatch.stop(false, "Opened an authentication widget", Logger::debug);
									}

									@Override public void onError(@Nullable Throwable e, @NonNull String errorMessage) {
										FutureUtils.completeAsError(future, String.format(Locale.getDefault(),
											"Failed to open authentication widget (%s)", errorMessage
										), e);
									}
								}, Optional.ofNullable(args.getLocale()).map(LocaleInfo::toString).orElse(null));
							}
						});
					}
				}
				catch (Exception e)
				{
					Logger.errorD("Failed to start a proxy activity for the authentication widget.", e);
					FutureUtils.completeAsError(future, "Failed to start a proxy activity for the authentication widget.", e);
				}
			}
			else
			{
				Logger.errorD("Failed to open the authentication widget due to the passed context not being a valid activity.");
				FutureUtils.completeAsError(future, "Failed to open the authentication widget due to the passed context not being a valid activity.");
			}
		});
		return future;
	}
}
