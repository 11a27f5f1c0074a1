servers:
  - url: '${servletUrl?string?replace("'", "''")}'
