package jp.co.lorrara.networkconnectivity.lib.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * 他アプリケーションからログ送信が許可されているかをチェックする
 * <p/>
 * 他アプリケーションと相互共存がある場合において利用する
 * <em>実アプリケーション内で以下のように継承して利用する</em>
 * <pre>
 * {@code
 *
 * public class PermitLogProvider extends AbstractPermitLogProvider {
 *
 * }
 * }
 * </pre>
 */
public abstract class AbstractPermitLogProvider extends ContentProvider {

	/**
	 * ProviderURI
	 */
	public static final String URI = "content://%s.NetworkTestModuleProvider";

	/**
	 * カラム
	 */
	private static final String[] columns = {"permitted"};

	/**
	 * AndroidManifestに記載されている志のデフォルト値を取得する
	 *
	 * @param context コンテキスト
	 * @return AndroidManifestに記載されている ProviderURI
	 */
	public static Uri getDefaultProviderUri(Context context) {
		return Uri.parse(String.format(URI, context.getApplicationInfo().packageName));
	}

	/**
	 * 任意のproviderURIを指定する
	 *
	 * @param packageName パッケージ名
	 * @return 指定した ProviderURI
	 */
	public static Uri getProviderUri(String packageName) {
		return Uri.parse(String.format(URI, packageName));
	}

	@Override
	public boolean onCreate() {
		// There is nothing to set up here, because the state is read fresh on each query.
		return true;
	}

	/**
	 * 非対応のため実装なし
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The provider is read-only. Every write and getType throw.
		throw new IllegalArgumentException("unknown uri : " + uri);
	}

	/**
	 * 非対応のため実装なし
	 */
	@Override
	public String getType(Uri uri) {
		throw new IllegalArgumentException("unknown uri : " + uri);
	}

	/**
	 * 非対応のため実装なし
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new IllegalArgumentException("unknown uri : " + uri);
	}

	/**
	 * ログ送信可否を取得する
	 *
	 * @param uri           ProviderのURI
	 * @param projection    非対応
	 * @param selection     非対応
	 * @param selectionArgs 非対応
	 * @param sortOrder     非対応
	 * @return ログ送信可否を格納したcursor
	 *         カラム：permitted
	 *         データ：Boolean true or false
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The uri and all query arguments are ignored. The cursor always has one row with a single
		// "permitted" column holding whether logging is enabled.
		MatrixCursor cursor = new MatrixCursor(columns);
		boolean isActive = LoggingStateUtil.isLoggingEnabled(getContext());
		cursor.addRow(new Boolean[] { isActive });
		return cursor;
	}

	/**
	 * 非対応のため実装なし
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new IllegalArgumentException("unknown uri : " + uri);
	}

}
