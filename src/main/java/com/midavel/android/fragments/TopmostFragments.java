package com.midavel.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;

import java.util.HashMap;

/**
 * Класс для управления фрагментами, которые находятся поверх всех остальных на
 * экране.
 */
public class TopmostFragments {
	/**
	 * Fragment Class -> instance mapping.
	 */
	private static final HashMap<Class, Fragment> instances = new HashMap<Class, Fragment>();

	/**
	 * Shows the Fragment.
	 * 
	 * @param fragmentClass
	 *            Fragment Class.
	 */
	public static void show(final Class fragmentClass) {
		TopmostFragments.show(fragmentClass, null);
	}

	/**
	 * Shows the Fragment.
	 * 
	 * @param fragmentClass
	 *            Fragment Class.
	 * @param fragmentArgs
	 *            Fragment arguments.
	 */
	public static void show(final Class fragmentClass, final Bundle fragmentArgs) {
		// Скрываем фрагмент этого класса, если он уже был создан.
		TopmostFragments.hide(fragmentClass);

		// Берём существующий объект фрагмента или создаём новый
		Fragment fragment = TopmostFragments.instances.get(fragmentClass);
		// One instance per class, kept in a static map for the life of the process and reused by
		// every later show.
		if (null == fragment) {
			try {
				// Needs a public no-argument constructor. On failure the error is only printed,
				// nothing is cached, and show returns silently.
				fragment = (Fragment) fragmentClass.newInstance();

				// Добавление в мап.
				TopmostFragments.instances.put(fragmentClass, fragment);
			} catch (final InstantiationException e) {
				e.printStackTrace();
			} catch (final IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		// Выходим в случае ошибки создания фрагмента.
		if (null == fragment) {
			return;
		}

		// Кладём аргументы.
		if (null != fragmentArgs) {
			// An existing bundle is cleared and refilled rather than replaced, because
			// setArguments throws once the fragment is active. Null arguments keep the previous
			// ones.
			final Bundle fragmentOldArgs = fragment.getArguments();

			if (null != fragmentOldArgs) {
				fragmentOldArgs.clear();
				fragmentOldArgs.putAll(fragmentArgs);
			} else {
				fragment.setArguments(fragmentArgs);
			}
		}

		// Переинициализируем webview.
		if (fragment instanceof WebViewFragment) {
			final WebView webView = ((WebViewFragment) fragment).getWeb();
			if (null != webView) {
				// An existing web view is reloaded on every show.
				webView.reload();
			}
		}

		Utils.freezeThreadWhenInBackgroundAndWakeUpOnResume();

		final FragmentManager fragmentManager = AppActivity.instance.getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		// Если фрагмент ещё не добавлен в FragmentManager -- добавляем.
		final Fragment addedFragment;
		// An id of 0 means the fragment was never placed in a container, so the lookup falls back
		// to the tag. The fragment is added only when neither lookup finds it.
		if (0 != fragment.getId()) {
			addedFragment = fragmentManager.findFragmentById(fragment.getId());
		} else {
			addedFragment = fragmentManager.findFragmentByTag(fragment.getTag());
		}
		if (null == addedFragment) {
			fragmentTransaction.add(Utils.getAppTopMostViewGroup().getId(),
					fragment);
		}

		// Показываем фрагмент.
		fragmentTransaction.show(fragment).commit();
	}

	/**
	 * Hides the Fragment.
	 * 
	 * @param fragmentClass
	 *            Fragment Class.
	 */
	public static void hide(final Class fragmentClass) {
		final Fragment fragment = TopmostFragments.instances.get(fragmentClass);
		if (null != fragment) {
			Utils.freezeThreadWhenInBackgroundAndWakeUpOnResume();

			final FragmentManager fragmentManager = AppActivity.instance
					.getSupportFragmentManager();
			final FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			// commit throws IllegalStateException if the activity state is already saved.
			fragmentTransaction.hide(fragment).commit();
		}
	}

	/**
	 * Determines whether the Fragment shown.
	 * 
	 * @param fragmentClass
	 *            Fragment Class
	 * @return {@code true} if the fragment exists and is visible, {@code false} otherwise.
	 */
	public static boolean isShowing(final Class fragmentClass) {
		// False for a class never shown. isVisible also requires the fragment to be added, not
		// hidden, and attached to a visible view.
		final boolean isShowing;

		final Fragment fragment = instances.get(fragmentClass);
		if (null != fragment) {
			isShowing = fragment.isVisible();
		} else {
			isShowing = false;
		}

		return isShowing;
	}
}
