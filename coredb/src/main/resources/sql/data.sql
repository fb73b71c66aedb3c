-- Reference rows the programs look up by name. INSERT IGNORE keeps rows already there.
INSERT IGNORE INTO broadcaster_category (name) VALUES
  ('FTP'), ('E-mail'), ('Folder'), ('Satellite'), ('Over the air');

INSERT IGNORE INTO feed_category (name) VALUES
  ('Folder'), ('Account'), ('Channel');

INSERT IGNORE INTO device (name) VALUES
  ('Folder'), ('Web'), ('satellite'), ('tnt'), ('radio');

-- One row per MediacentricModule constant, named by its getName().
INSERT IGNORE INTO module (name) VALUES
  ('Email'), ('Folder'), ('FTP'), ('OTASatTracker');

INSERT IGNORE INTO country (iso3_code, name) VALUES ('UNK', 'Unknown');

INSERT IGNORE INTO language (alpha2b_code, name) VALUES ('und', 'Undetermined');

INSERT IGNORE INTO users (login, email) VALUES ('admin', 'admin@localhost');
