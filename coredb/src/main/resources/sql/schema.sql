-- Schema of the coredb relational store (MariaDB). Applied at each start by PersistenceManager:
-- every statement is idempotent.
CREATE TABLE IF NOT EXISTS broadcaster_category (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(191) NOT NULL UNIQUE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS feed_category (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(191) NOT NULL UNIQUE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS device (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(191) NOT NULL UNIQUE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS module (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(191) NOT NULL UNIQUE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS country (
  iso3_code CHAR(3) PRIMARY KEY,
  name VARCHAR(191)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS language (
  alpha2b_code CHAR(3) PRIMARY KEY,
  name VARCHAR(191)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS users (
  user_id INT AUTO_INCREMENT PRIMARY KEY,
  login VARCHAR(191) NOT NULL UNIQUE,
  email VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS information_context (
  context_id INT AUTO_INCREMENT PRIMARY KEY,
  label VARCHAR(255) NOT NULL,
  description VARCHAR(2048),
  contexts TEXT,
  criticity VARCHAR(64),
  tags TEXT,
  status INT NOT NULL DEFAULT 0,
  creator_id INT REFERENCES users (user_id),
  manager_id INT REFERENCES users (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS medium_entity (
  medium_id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(191) NOT NULL UNIQUE,
  native_category_id INT REFERENCES broadcaster_category (id),
  country CHAR(3) REFERENCES country (iso3_code),
  language CHAR(3) REFERENCES language (alpha2b_code),
  multilingual BOOLEAN NOT NULL DEFAULT FALSE,
  tree_icon VARCHAR(512),
  medium_icon VARCHAR(512),
  large_icon VARCHAR(512)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS feed (
  feed_id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  description VARCHAR(2048),
  media_type VARCHAR(64),
  status INT NOT NULL DEFAULT 1,
  user_id INT,
  creation_date DATETIME,
  broadcaster_id INT REFERENCES medium_entity (medium_id),
  content_provider_id INT REFERENCES medium_entity (medium_id),
  broadcaster_category_id INT REFERENCES broadcaster_category (id),
  category_id INT REFERENCES feed_category (id),
  country CHAR(3) REFERENCES country (iso3_code),
  language CHAR(3) REFERENCES language (alpha2b_code),
  device_id INT REFERENCES device (id),
  module_id INT REFERENCES module (id),
  context_id INT REFERENCES information_context (context_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS feed_query (
  feed_query_id INT AUTO_INCREMENT PRIMARY KEY,
  feed_id INT NOT NULL,
  query VARCHAR(4096),
  metadata TEXT,
  CONSTRAINT fk_feed_query_feed FOREIGN KEY (feed_id) REFERENCES feed (feed_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS feed_settings (
  feed_id INT NOT NULL,
  s_key VARCHAR(64) NOT NULL,
  s_value TEXT,
  type VARCHAR(64),
  PRIMARY KEY (feed_id, s_key),
  CONSTRAINT fk_feed_settings_feed FOREIGN KEY (feed_id) REFERENCES feed (feed_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS system_settings (
  s_key VARCHAR(191) PRIMARY KEY,
  content TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alias_term (
  alias_term_id INT AUTO_INCREMENT PRIMARY KEY,
  alias VARCHAR(191) NOT NULL,
  term VARCHAR(255) NOT NULL,
  tag VARCHAR(191),
  INDEX idx_alias_term_alias (alias)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_alert_folder (
  folder_id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_alert (
  user_alert_id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT REFERENCES users (user_id),
  context_id INT REFERENCES information_context (context_id),
  feed_id INT DEFAULT -1,
  filter_name VARCHAR(255),
  filter_string TEXT,
  filter_start_date DATETIME,
  last_check_date DATETIME,
  alert_criticity VARCHAR(32),
  mandatory_send_time VARCHAR(5),
  recipients VARCHAR(2048),
  send_to_owner BOOLEAN NOT NULL DEFAULT FALSE,
  sms_oncall BOOLEAN NOT NULL DEFAULT FALSE,
  sms_recipients VARCHAR(1024),
  special_filter VARCHAR(64),
  visibility VARCHAR(64),
  activated BOOLEAN NOT NULL DEFAULT TRUE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_alert_settings (
  alert_id INT NOT NULL,
  s_key VARCHAR(64) NOT NULL,
  s_value TEXT,
  PRIMARY KEY (alert_id, s_key),
  CONSTRAINT fk_user_alert_settings_alert FOREIGN KEY (alert_id) REFERENCES user_alert (user_alert_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS proxy_configuration (
  configuration_id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  proxies TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_action_log (
  log_id INT AUTO_INCREMENT PRIMARY KEY,
  action_date DATETIME,
  action_type VARCHAR(64),
  user_id INT,
  object_name VARCHAR(255),
  message TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
