/*
 * Reads control-schema records from a tenant's database over JDBC and maps them into Detail or
 * Schema objects. Every method follows the same path: resolve the Account from the given ids,
 * fetch its database Properties, open a connection, run one parameterized query, map the rows, and
 * release resources in finally. The detail lookups join t_meta_ctlschemadetail to t_meta_ctlschema
 * on fid and filter on the parent's fschemaid. The schema lookup reads t_meta_ctlschema alone.
 * Calls share no state beyond the logger, so they need no particular order.
 */
package kd.bos.login.api.service;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.api.model.Detail;
import kd.bos.login.api.model.Schema;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.account.LoginAccountFactory;

public class SchemaService {

	/**
	 * Column label for the entry id, used by all three detail mappers.
	 */
	private final static String F_ENTRY_ID = "FEntryId";
	/**
	 * 模板文件内容
	 */
	private final static String FFILECONTENT = "ffilecontent";

	/**
	 * 模板文件名称
	 */
	private final static String FFILENAME = "ffilename";

	/**
	 * 模板文件类型
	 */
	private final static String FFILETYPE = "ffiletype";

	/**
	 * 模板文件路径
	 */
	private final static String FFILEFULLPATH = "ffilefullpath";

	/**
	 * Used only to record a failed stream close in getDetailByPath.
	 */
	private static Log logger = LogFactory.getLog(SchemaService.class);

	/**
	 * 根据模板id查询所有模板明细数据
	 */
	public static List<Detail> getAllDetails(String tenantId, String anccountId, String schemaId) {

		// Starts empty, so a schema id with no matching rows yields an empty list rather than
		// null.
		List<Detail> returnList = new ArrayList<>();
		Account currentAccount;
		Properties dataBaseProperties;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Resolves the account from both the account id and the tenant id.
			currentAccount = LoginAccountFactory.createInstanceByCustom(anccountId, tenantId).getAccount();
			dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
			// Without database properties no connection can be built, so the method fails before
			// any connect attempt.
			if (dataBaseProperties == null) {
				throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
			}
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			// The join keeps only detail rows whose parent schema row carries the requested
			// fschemaid. For schema id X, every detail row under X is returned.
			String sql = "select t.FID,t.FEntryId,t.FSeq,t.ffilecontent,t.ffilecontent_tag,t.ffiletype,t.ffilename,t.ffilefullpath from  t_meta_ctlschemadetail t,t_meta_ctlschema s where t.fid=s.fid and fschemaid=?";
			stmt = conn.prepareStatement(sql);
			// The counter binds parameters in the order of the question marks. With one marker,
			// schemaId goes to position 1.
			int index = 1;
			stmt.setString(index++, schemaId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Detail detail = new Detail();
				detail.setEntryId(rs.getString(F_ENTRY_ID));
				detail.setSeq(rs.getInt("FSeq"));
				// File content is read as a string here, unlike getDetailByPath, which reads it as
				// a Blob of bytes.
				detail.setFileContent(rs.getString(FFILECONTENT));
				detail.setFileName(rs.getString(FFILENAME));
				detail.setFileType(rs.getString(FFILETYPE));
				detail.setfID(rs.getString("FID"));
				detail.setFileFullPath(rs.getString(FFILEFULLPATH));
				returnList.add(detail);
			}

		} catch (SQLException e) {
			// The driver's message is appended after SPLIT_SIGN to the internal-error text, so
			// callers get both in one string.
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} finally {
			// Runs on both success and failure, releasing the result set, statement and connection
			// together.
			SQLUtils.cleanup(rs, stmt, conn);
		}
		return returnList;
	}

	/**
	 * 根据模板id和子表id
	 */
	public static Detail getDetailByID(String tenantId, String accountId, String schemaId, String detailId) {
		// Stays null when no row matches both the schema id and the entry id.
		Detail detail = null;
		Account currentAccount;
		Properties dataBaseProperties;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			currentAccount = LoginAccountFactory.createInstanceByCustom(accountId, tenantId).getAccount();
			dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
			if (dataBaseProperties == null) {
				throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
			}
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			String sql = "select t.FID,t.FEntryId,t.FSeq,t.ffilecontent,t.ffilecontent_tag,t.ffiletype,t.ffilename,t.ffilefullpath from  t_meta_ctlschemadetail t,t_meta_ctlschema s where t.fid=s.fid and fschemaid=? and t.FEntryId=?";
			stmt = conn.prepareStatement(sql);
			int index = 1;
			stmt.setString(index++, schemaId);
			stmt.setString(index++, detailId);
			rs = stmt.executeQuery();
			// Only the first matching row is mapped. Any further rows are ignored.
			if (rs.next()) {
				detail = new Detail();
				detail.setEntryId(rs.getString(F_ENTRY_ID));
				detail.setSeq(rs.getInt("FSeq"));
				detail.setFileContent(rs.getString(FFILECONTENT));
				detail.setFileName(rs.getString(FFILENAME));
				detail.setFileType(rs.getString(FFILETYPE));
				detail.setfID(rs.getString("FID"));
				detail.setFileFullPath(rs.getString(FFILEFULLPATH));
			}
		} catch (SQLException e) {
			// Same wrapping as getAllDetails: error code sQLConnection with the driver message
			// appended.
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} finally {
			SQLUtils.cleanup(rs, stmt, conn);
		}
		return detail;
	}


	/**
	 * 根据模板id和路径
	 */
	public static Detail getDetailByPath(String accountId, String schemaId, String path) {
		// Stays null when no detail row has this exact full path under the schema.
		Detail detail = null;
		Account currentAccount;
		Properties dataBaseProperties;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InputStream is = null;
		try {
			// Resolves the account from the account id alone, without a tenant id.
			currentAccount = LoginAccountFactory.createInstanceByCustom(accountId).getAccount();
			dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
			if (dataBaseProperties == null) {
				throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
			}
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			// The path must equal ffilefullpath exactly. No prefix or pattern matching is done.
			String sql = "select t.FID,t.FEntryId,t.FSeq,t.ffilecontent,t.ffilecontent_tag,t.ffiletype,t.ffilename,t.ffilefullpath from  t_meta_ctlschemadetail t,t_meta_ctlschema s where t.fid=s.fid and fschemaid=? and  t.ffilefullpath=? ";
			stmt = conn.prepareStatement(sql);
			int index = 1;
			stmt.setString(index++, schemaId);
			stmt.setString(index++, path);
			rs = stmt.executeQuery();
			if (rs.next()) {
				detail = new Detail();
				detail.setEntryId(rs.getString(F_ENTRY_ID));
				detail.setSeq(rs.getInt("FSeq"));
				// Content is read as a Blob to get raw bytes. A null Blob leaves fileBinary unset
				// while the other fields are still filled.
				Blob content = rs.getBlob(FFILECONTENT);
				if (content != null) {
					is = content.getBinaryStream();
					if (is != null) {
						// The stream is read to its end; it is closed after the connection
						// in finally.
						byte[] binaryArray = is.readAllBytes();
						detail.setFileBinary(binaryArray);
					}
				}
				detail.setFileName(rs.getString(FFILENAME));
				detail.setFileType(rs.getString(FFILETYPE));
				detail.setfID(rs.getString("FID"));
				detail.setFileFullPath(rs.getString(FFILEFULLPATH));
			}
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} finally {
			SQLUtils.cleanup(rs, stmt, conn);
			// The stream is not passed to cleanup, so it is closed here. An IOException is only
			// logged, so a close failure never replaces the returned detail or an exception
			// already in flight.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.error("cleanup error", e);
				}
			}
		}
		return detail;
	}

	/**
	 * Returns the header row of one schema, without its details, looked up by schema id for the
	 * resolved account.
	 */
	public static Schema getPKIByPath(String accountId, String schemaId) {
		Schema schema = null;
		Account currentAccount;
		Properties dataBaseProperties;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			currentAccount = LoginAccountFactory.createInstanceByCustom(accountId).getAccount();
			dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
			if (dataBaseProperties == null) {
				throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
			}
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			// Reads t_meta_ctlschema only. fpreviewimg is taken as a string into pictureField.
			String sql = "select fid,fschemaid,fversion,fpreviewimg from t_meta_ctlschema where fschemaid=?";
			stmt = conn.prepareStatement(sql);
			int index = 1;
			stmt.setString(index++, schemaId);
			rs = stmt.executeQuery();
			// If several rows share the schema id, only the first one returned is used.
			if (rs.next()) {
				schema = new Schema();
				schema.setSchemaId(rs.getString("fschemaid"));
				schema.setVersion(rs.getString("fversion"));
				schema.setfID(rs.getString("FID"));
				schema.setPictureField(rs.getString("fpreviewimg"));
			}
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} finally {
			// Resources are released here whether the lookup found a row or threw.
			SQLUtils.cleanup(rs, stmt, conn);
		}
		// Null when no schema row has the given id.
		return schema;
	}
}
