// Stand-in for the maker's server framework: runs the SQL of its parameters against the server's datasource.
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class QueryWorker extends AbstractWorker implements WorkerFactoryInterface {
	public static final String DATASOURCE = "datasource";
	private String url;
	private String sql;
	private String[] keys;
	private String listKey;

	@Override
	public WorkerInterface createWorker() {
		return new QueryWorker();
	}

	@Override
	public void configure(Map<String, ? extends Object> params) throws ConfigurationException {
		sql = (String) params.get("sql");
		String names = (String) params.get("params");
		keys = names == null || names.trim().isEmpty() ? new String[0] : names.trim().split("\\s*,\\s*");
		listKey = (String) params.get("list");
		url = (String) ConfigParameterUtil.getInformationContainer(params).getInformation(DATASOURCE);
		if (sql == null || url == null) {
			throw new ConfigurationException("QueryWorker needs sql and a datasource");
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> work(Map<String, Object> entity) {
		Map<String, Object> contents = WorkerParameterUtil.getMessageContentsToMap(entity);
		List<Map<String, Object>> rows = listKey == null ? Collections.singletonList(contents)
				: (List<Map<String, Object>>) contents.get(listKey);
		try (Connection connection = DriverManager.getConnection(url);
				PreparedStatement statement = connection.prepareStatement(sql)) {
			int updated = -1;
			for (Map<String, Object> row : rows == null ? Collections.<Map<String, Object>>emptyList() : rows) {
				for (int i = 0; i < keys.length; i++) {
					statement.setObject(i + 1, row == null ? null : row.get(keys[i]));
				}
				if (!statement.execute()) {
					updated = Math.max(updated, 0) + statement.getUpdateCount();
					continue;
				}
				try (ResultSet result = statement.getResultSet()) {
					ResultSetMetaData meta = result.getMetaData();
					List<String> columns = new ArrayList<String>();
					for (int c = 1; c <= meta.getColumnCount(); c++) {
						columns.add(meta.getColumnLabel(c));
					}
					List<List<Object>> data = new ArrayList<List<Object>>();
					while (result.next()) {
						List<Object> line = new ArrayList<Object>();
						for (int c = 1; c <= columns.size(); c++) {
							line.add(result.getObject(c));
						}
						data.add(line);
					}
					entity.put("columns", columns);
					entity.put("data", data);
				}
			}
			if (updated >= 0) {
				entity.put("updated", updated);
			}
		} catch (SQLException e) {
			setSuccess(false);
			setResultMessage(e.getMessage());
			logger.warning(e.getMessage());
		}
		return entity;
	}
}
