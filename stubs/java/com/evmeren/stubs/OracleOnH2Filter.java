// 替身: Oracle 数据库. 程序的 SQL 按 Oracle 方言书写, 这里以 H2 (MODE=Oracle) 代替 Oracle,
// 本过滤器只在 URL 为 jdbc:h2: 时, 把 H2 解析不了的 Oracle 写法改写后再交给 H2:
// 位置绑定 :1..:N -> ?; FROM 表 PARTITION(分区) -> 去掉分区子句;
// MERGE INTO T USING (SELECT ? AS C ... FROM DUAL) -> CAST(? AS T.C 的类型) AS C;
// WHEN NOT MATCHED THEN INSERT (A.C1, A.C2) -> INSERT (C1, C2);
// MAX(X) KEEP(DENSE_RANK LAST ORDER BY Y) -> ARRAY_AGG(X ORDER BY Y DESC, X DESC NULLS LAST)[1] (MIN/FIRST 同理).
// Druid 通过 META-INF/services 加载带 @AutoLoad 的过滤器, DatabaseUtil 的 setFilters("stat,slf4j") 不变.
package com.evmeren.stubs;

import com.alibaba.druid.filter.AutoLoad;
import com.alibaba.druid.filter.FilterAdapter;
import com.alibaba.druid.filter.FilterChain;
import com.alibaba.druid.proxy.jdbc.CallableStatementProxy;
import com.alibaba.druid.proxy.jdbc.ConnectionProxy;
import com.alibaba.druid.proxy.jdbc.DataSourceProxy;
import com.alibaba.druid.proxy.jdbc.PreparedStatementProxy;
import com.alibaba.druid.proxy.jdbc.ResultSetProxy;
import com.alibaba.druid.proxy.jdbc.StatementProxy;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@AutoLoad
public class OracleOnH2Filter extends FilterAdapter {
	private static final Pattern LITERAL = Pattern.compile("'(?:[^']|'')*'");
	private static final Pattern BIND = Pattern.compile(":\\d+");
	private static final Pattern PARTITION = Pattern.compile("(?i)\\s+PARTITION\\s*\\(\\s*\\w+\\s*\\)");
	private static final Pattern MERGE = Pattern.compile("(?is)^\\s*MERGE\\s+INTO\\s+([\\w.$]+).*?\\bUSING\\s*\\(");
	private static final Pattern BARE_PARAM = Pattern.compile("(?i)(\\bSELECT|,)(\\s*)\\?\\s+(?:AS\\s+)?(\\w+)");
	private static final Pattern KEEP = Pattern.compile("(?i)\\b(MAX|MIN)\\s*\\(\\s*([\\w.]+)\\s*\\)\\s*KEEP\\s*\\(\\s*DENSE_RANK\\s+(FIRST|LAST)\\s+ORDER\\s+BY\\s+([\\w.]+)\\s*\\)");
	private static final Pattern INSERT_COLS = Pattern.compile("(?is)(WHEN\\s+NOT\\s+MATCHED\\s+THEN\\s+INSERT\\s*\\()([^)]*)\\)");

	private boolean h2;
	private final Map<String, Map<String, String>> columnTypes = new ConcurrentHashMap<>();

	@Override
	public void init(DataSourceProxy dataSource) {
		h2 = dataSource.getUrl() != null && dataSource.getUrl().startsWith("jdbc:h2:");
	}

	/** URL 为 jdbc:h2: 时改写 H2 解析不了的 Oracle 写法, 字符串常量内不动 */
	private String sql(ConnectionProxy connection, String sql) {
		if (!h2 || sql == null) {
			return sql;
		}
		Connection raw = connection.getRawObject();
		List<String> literals = new ArrayList<>();
		Matcher m = LITERAL.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			literals.add(m.group());
			m.appendReplacement(sb, "\u0000" + (literals.size() - 1) + "\u0000");
		}
		m.appendTail(sb);
		String s = BIND.matcher(sb.toString()).replaceAll("?");
		s = PARTITION.matcher(s).replaceAll("");
		m = KEEP.matcher(s);
		sb = new StringBuffer();
		while (m.find()) {
			String x = m.group(2);
			m.appendReplacement(sb, "ARRAY_AGG(" + x + " ORDER BY " + m.group(4) + (m.group(3).equalsIgnoreCase("LAST") ? " DESC, " : ", ")
					+ x + (m.group(1).equalsIgnoreCase("MAX") ? " DESC" : "") + " NULLS LAST)[1]");
		}
		m.appendTail(sb);
		s = sb.toString();
		m = MERGE.matcher(s);
		if (m.find()) {
			String table = m.group(1);
			int open = m.end(), close = open;
			for (int depth = 1; close < s.length() && depth > 0; close++) {
				char c = s.charAt(close);
				depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			}
			Matcher p = BARE_PARAM.matcher(s.substring(open, close));
			StringBuffer using = new StringBuffer();
			while (p.find()) {
				String col = p.group(3);
				String type = col.equalsIgnoreCase("FROM") ? null
						: columnTypes.computeIfAbsent(table.toUpperCase(), t -> loadTypes(raw, t)).get(col.toUpperCase());
				p.appendReplacement(using, type == null ? Matcher.quoteReplacement(p.group())
						: Matcher.quoteReplacement(p.group(1) + p.group(2) + "CAST(? AS " + type + ") AS " + col));
			}
			p.appendTail(using);
			s = s.substring(0, open) + using + s.substring(close);
			m = INSERT_COLS.matcher(s);
			if (m.find()) {
				s = s.substring(0, m.start()) + m.group(1) + m.group(2).replaceAll("\\w+\\.", "") + ")" + s.substring(m.end());
			}
		}
		m = Pattern.compile("\u0000(\\d+)\u0000").matcher(s);
		sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(literals.get(Integer.parseInt(m.group(1)))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static Map<String, String> loadTypes(Connection conn, String table) {
		Map<String, String> types = new HashMap<>();
		int dot = table.indexOf('.');
		try (ResultSet rs = conn.getMetaData().getColumns(null, dot < 0 ? conn.getSchema() : table.substring(0, dot), table.substring(dot + 1), null)) {
			while (rs.next()) {
				String type = rs.getString("TYPE_NAME");
				if (type.startsWith("CHARACTER")) {
					type += "(" + rs.getInt("COLUMN_SIZE") + ")";
				} else if (type.equals("NUMERIC") || type.equals("DECIMAL")) {
					type += "(" + rs.getInt("COLUMN_SIZE") + "," + rs.getInt("DECIMAL_DIGITS") + ")";
				}
				types.putIfAbsent(rs.getString("COLUMN_NAME"), type);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return types;
	}

	@Override
	public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql) throws SQLException {
		return chain.connection_prepareStatement(connection, sql(connection, sql));
	}

	@Override
	public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql, int autoGeneratedKeys) throws SQLException {
		return chain.connection_prepareStatement(connection, sql(connection, sql), autoGeneratedKeys);
	}

	@Override
	public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return chain.connection_prepareStatement(connection, sql(connection, sql), resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return chain.connection_prepareStatement(connection, sql(connection, sql), resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql, int[] columnIndexes) throws SQLException {
		return chain.connection_prepareStatement(connection, sql(connection, sql), columnIndexes);
	}

	@Override
	public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql, String[] columnNames) throws SQLException {
		return chain.connection_prepareStatement(connection, sql(connection, sql), columnNames);
	}

	@Override
	public CallableStatementProxy connection_prepareCall(FilterChain chain, ConnectionProxy connection, String sql) throws SQLException {
		return chain.connection_prepareCall(connection, sql(connection, sql));
	}

	@Override
	public void statement_addBatch(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
		chain.statement_addBatch(statement, sql(statement.getConnectionProxy(), sql));
	}

	@Override
	public boolean statement_execute(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
		return chain.statement_execute(statement, sql(statement.getConnectionProxy(), sql));
	}

	@Override
	public ResultSetProxy statement_executeQuery(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
		return chain.statement_executeQuery(statement, sql(statement.getConnectionProxy(), sql));
	}

	@Override
	public int statement_executeUpdate(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
		return chain.statement_executeUpdate(statement, sql(statement.getConnectionProxy(), sql));
	}
}
