-- Reference rows the programs look up by name. INSERT IGNORE keeps rows already there.
INSERT IGNORE INTO broadcaster_category (name) VALUES
  ('FTP'), ('E-mail'), ('Folder'), ('Satellite'), ('Over the air'), ('Downloader'), ('Meta Search'),
  ('Meta Search Darknet'), ('Micro Blogging'), ('NNTP'), ('Pastebin'), ('Professional Networks'), ('Shodan'),
  ('Social Networks'), ('UGC'), ('Website');

INSERT IGNORE INTO feed_category (name) VALUES
  ('Folder'), ('Account'), ('Channel'), ('Crawl'), ('Geolocation'), ('Group'), ('None'), ('Page'),
  ('Playlist'), ('Search'), ('Syndication');

INSERT IGNORE INTO device (name) VALUES
  ('Folder'), ('Web'), ('satellite'), ('tnt'), ('radio');

-- One row per MediacentricModule constant, named by its getName().
INSERT IGNORE INTO module (name) VALUES
  ('Archive.is'), ('Archive.org'), ('Dailymotion'), ('DirectDownload'), ('Email'), ('Folder'), ('FTP'),
  ('Hornet'), ('LinkedIn'), ('MetaSearch'), ('MetaSearchDark'), ('NNTP'), ('OTASatTracker'), ('Pastebin'),
  ('PastebinSearch'), ('Shodan'), ('SourceBoxInstagram'), ('SourceBoxLink'), ('SourceBoxRSS'),
  ('SourceBoxTelegram'), ('Atom'), ('RSS'), ('Tor'), ('Tumblr'), ('Twitter'), ('Viadeo'), ('VK'), ('YouTube'),
  ('Zone-H');

-- The media the programs look up by name.
INSERT IGNORE INTO medium_entity (name) VALUES
  ('Archive.is'), ('Archive.org'), ('Dailymotion'), ('LinkedIn'), ('Meta'), ('None'), ('Pastebin.com'),
  ('Shodan'), ('Twitter'), ('Viadeo'), ('VK'), ('YouTube');

INSERT IGNORE INTO country (iso3_code, name) VALUES ('UNK', 'Unknown');

INSERT IGNORE INTO language (alpha2b_code, name) VALUES ('und', 'Undetermined');

-- The languages (ISO 639-2/B) and countries (ISO 3166 alpha-3) the feeds and media are stored with.
INSERT IGNORE INTO language (alpha2b_code, name) VALUES
  ('aar', 'Afar'), ('abk', 'Abkhazian'), ('afr', 'Afrikaans'), ('aka', 'Akan'), ('alb', 'Albanian'),
  ('amh', 'Amharic'), ('ara', 'Arabic'), ('arg', 'Aragonese'), ('arm', 'Armenian'), ('asm', 'Assamese'),
  ('ava', 'Avaric'), ('ave', 'Avestan'), ('aym', 'Aymara'), ('aze', 'Azerbaijani'), ('bak', 'Bashkir'),
  ('bam', 'Bambara'), ('baq', 'Basque'), ('bel', 'Belarusian'), ('ben', 'Bangla'), ('bih', 'Bihari'),
  ('bis', 'Bislama'), ('bos', 'Bosnian'), ('bre', 'Breton'), ('bul', 'Bulgarian'), ('bur', 'Burmese'),
  ('cat', 'Catalan'), ('cha', 'Chamorro'), ('che', 'Chechen'), ('chi', 'Chinese'), ('chu', 'Church Slavic'),
  ('chv', 'Chuvash'), ('cor', 'Cornish'), ('cos', 'Corsican'), ('cre', 'Cree'), ('cze', 'Czech'),
  ('dan', 'Danish'), ('div', 'Divehi'), ('dut', 'Dutch'), ('dzo', 'Dzongkha'), ('eng', 'English'),
  ('epo', 'Esperanto'), ('est', 'Estonian'), ('ewe', 'Ewe'), ('fao', 'Faroese'), ('fij', 'Fijian'),
  ('fin', 'Finnish'), ('fre', 'French'), ('fry', 'Western Frisian'), ('ful', 'Fulah'), ('geo', 'Georgian'),
  ('ger', 'German'), ('gla', 'Scottish Gaelic'), ('gle', 'Irish'), ('glg', 'Galician'), ('glv', 'Manx'),
  ('gre', 'Greek'), ('grn', 'Guarani'), ('guj', 'Gujarati'), ('hat', 'Haitian Creole'), ('hau', 'Hausa'),
  ('heb', 'Hebrew'), ('her', 'Herero'), ('hin', 'Hindi'), ('hmo', 'Hiri Motu'), ('hrv', 'Croatian'),
  ('hun', 'Hungarian'), ('ibo', 'Igbo'), ('ice', 'Icelandic'), ('ido', 'Ido'), ('iii', 'Sichuan Yi'),
  ('iku', 'Inuktitut'), ('ile', 'Interlingue'), ('ina', 'Interlingua'), ('ind', 'Indonesian'),
  ('ipk', 'Inupiaq'), ('ita', 'Italian'), ('jav', 'Javanese'), ('jpn', 'Japanese'), ('kal', 'Kalaallisut'),
  ('kan', 'Kannada'), ('kas', 'Kashmiri'), ('kau', 'Kanuri'), ('kaz', 'Kazakh'), ('khm', 'Khmer'),
  ('kik', 'Kikuyu'), ('kin', 'Kinyarwanda'), ('kir', 'Kyrgyz'), ('kom', 'Komi'), ('kon', 'Kongo'),
  ('kor', 'Korean'), ('kua', 'Kuanyama'), ('kur', 'Kurdish'), ('lao', 'Lao'), ('lat', 'Latin'),
  ('lav', 'Latvian'), ('lim', 'Limburgish'), ('lin', 'Lingala'), ('lit', 'Lithuanian'),
  ('ltz', 'Luxembourgish'), ('lub', 'Luba-Katanga'), ('lug', 'Ganda'), ('mac', 'Macedonian'),
  ('mah', 'Marshallese'), ('mal', 'Malayalam'), ('mao', 'Maori'), ('mar', 'Marathi'), ('may', 'Malay'),
  ('mlg', 'Malagasy'), ('mlt', 'Maltese'), ('mol', 'Moldavian'), ('mon', 'Mongolian'),
  ('mul', 'Multiple languages'), ('nau', 'Nauru'), ('nav', 'Navajo'), ('nbl', 'South Ndebele'),
  ('nde', 'North Ndebele'), ('ndo', 'Ndonga'), ('nep', 'Nepali'), ('nno', 'Norwegian Nynorsk'),
  ('nob', 'Norwegian Bokmål'), ('nor', 'Norwegian'), ('nya', 'Nyanja'), ('oci', 'Occitan'), ('oji', 'Ojibwa'),
  ('ori', 'Odia'), ('orm', 'Oromo'), ('oss', 'Ossetic'), ('pan', 'Punjabi'), ('per', 'Persian'),
  ('pli', 'Pali'), ('pol', 'Polish'), ('por', 'Portuguese'), ('pus', 'Pashto'), ('que', 'Quechua'),
  ('roh', 'Romansh'), ('rum', 'Romanian'), ('run', 'Rundi'), ('rus', 'Russian'), ('sag', 'Sango'),
  ('san', 'Sanskrit'), ('sin', 'Sinhala'), ('slo', 'Slovak'), ('slv', 'Slovenian'), ('sme', 'Northern Sami'),
  ('smo', 'Samoan'), ('sna', 'Shona'), ('snd', 'Sindhi'), ('som', 'Somali'), ('sot', 'Southern Sotho'),
  ('spa', 'Spanish'), ('srd', 'Sardinian'), ('srp', 'Serbian'), ('ssw', 'Swati'), ('sun', 'Sundanese'),
  ('swa', 'Swahili'), ('swe', 'Swedish'), ('tah', 'Tahitian'), ('tam', 'Tamil'), ('tat', 'Tatar'),
  ('tel', 'Telugu'), ('tgk', 'Tajik'), ('tgl', 'Tagalog'), ('tha', 'Thai'), ('tib', 'Tibetan'),
  ('tir', 'Tigrinya'), ('ton', 'Tongan'), ('tsn', 'Tswana'), ('tso', 'Tsonga'), ('tuk', 'Turkmen'),
  ('tur', 'Turkish'), ('twi', 'Twi'), ('uig', 'Uyghur'), ('ukr', 'Ukrainian'), ('urd', 'Urdu'),
  ('uzb', 'Uzbek'), ('ven', 'Venda'), ('vie', 'Vietnamese'), ('vol', 'Volapük'), ('wel', 'Welsh'),
  ('wln', 'Walloon'), ('wol', 'Wolof'), ('xho', 'Xhosa'), ('yid', 'Yiddish'), ('yor', 'Yoruba'),
  ('zha', 'Zhuang'), ('zul', 'Zulu');
INSERT IGNORE INTO country (iso3_code, name) VALUES
  ('ABW', 'Aruba'), ('AFG', 'Afghanistan'), ('AGO', 'Angola'), ('AIA', 'Anguilla'), ('ALA', 'Åland Islands'),
  ('ALB', 'Albania'), ('AND', 'Andorra'), ('ARE', 'United Arab Emirates'), ('ARG', 'Argentina'),
  ('ARM', 'Armenia'), ('ASM', 'American Samoa'), ('ATA', 'Antarctica'),
  ('ATF', 'French Southern Territories'), ('ATG', 'Antigua & Barbuda'), ('AUS', 'Australia'),
  ('AUT', 'Austria'), ('AZE', 'Azerbaijan'), ('BDI', 'Burundi'), ('BEL', 'Belgium'), ('BEN', 'Benin'),
  ('BES', 'Caribbean Netherlands'), ('BFA', 'Burkina Faso'), ('BGD', 'Bangladesh'), ('BGR', 'Bulgaria'),
  ('BHR', 'Bahrain'), ('BHS', 'Bahamas'), ('BIH', 'Bosnia & Herzegovina'), ('BLM', 'St. Barthélemy'),
  ('BLR', 'Belarus'), ('BLZ', 'Belize'), ('BMU', 'Bermuda'), ('BOL', 'Bolivia'), ('BRA', 'Brazil'),
  ('BRB', 'Barbados'), ('BRN', 'Brunei'), ('BTN', 'Bhutan'), ('BVT', 'Bouvet Island'), ('BWA', 'Botswana'),
  ('CAF', 'Central African Republic'), ('CAN', 'Canada'), ('CCK', 'Cocos (Keeling) Islands'),
  ('CHE', 'Switzerland'), ('CHL', 'Chile'), ('CHN', 'China'), ('CIV', 'Côte d’Ivoire'), ('CMR', 'Cameroon'),
  ('COD', 'Congo - Kinshasa'), ('COG', 'Congo - Brazzaville'), ('COK', 'Cook Islands'), ('COL', 'Colombia'),
  ('COM', 'Comoros'), ('CPV', 'Cape Verde'), ('CRI', 'Costa Rica'), ('CUB', 'Cuba'), ('CUW', 'Curaçao'),
  ('CXR', 'Christmas Island'), ('CYM', 'Cayman Islands'), ('CYP', 'Cyprus'), ('CZE', 'Czechia'),
  ('DEU', 'Germany'), ('DJI', 'Djibouti'), ('DMA', 'Dominica'), ('DNK', 'Denmark'),
  ('DOM', 'Dominican Republic'), ('DZA', 'Algeria'), ('ECU', 'Ecuador'), ('EGY', 'Egypt'), ('ERI', 'Eritrea'),
  ('ESH', 'Western Sahara'), ('ESP', 'Spain'), ('EST', 'Estonia'), ('ETH', 'Ethiopia'), ('FIN', 'Finland'),
  ('FJI', 'Fiji'), ('FLK', 'Falkland Islands'), ('FRA', 'France'), ('FRO', 'Faroe Islands'),
  ('FSM', 'Micronesia'), ('GAB', 'Gabon'), ('GBR', 'United Kingdom'), ('GEO', 'Georgia'), ('GGY', 'Guernsey'),
  ('GHA', 'Ghana'), ('GIB', 'Gibraltar'), ('GIN', 'Guinea'), ('GLP', 'Guadeloupe'), ('GMB', 'Gambia'),
  ('GNB', 'Guinea-Bissau'), ('GNQ', 'Equatorial Guinea'), ('GRC', 'Greece'), ('GRD', 'Grenada'),
  ('GRL', 'Greenland'), ('GTM', 'Guatemala'), ('GUF', 'French Guiana'), ('GUM', 'Guam'), ('GUY', 'Guyana'),
  ('HKG', 'Hong Kong SAR China'), ('HMD', 'Heard & McDonald Islands'), ('HND', 'Honduras'),
  ('HRV', 'Croatia'), ('HTI', 'Haiti'), ('HUN', 'Hungary'), ('IDN', 'Indonesia'), ('IMN', 'Isle of Man'),
  ('IND', 'India'), ('IOT', 'British Indian Ocean Territory'), ('IRL', 'Ireland'), ('IRN', 'Iran'),
  ('IRQ', 'Iraq'), ('ISL', 'Iceland'), ('ISR', 'Israel'), ('ITA', 'Italy'), ('JAM', 'Jamaica'),
  ('JEY', 'Jersey'), ('JOR', 'Jordan'), ('JPN', 'Japan'), ('KAZ', 'Kazakhstan'), ('KEN', 'Kenya'),
  ('KGZ', 'Kyrgyzstan'), ('KHM', 'Cambodia'), ('KIR', 'Kiribati'), ('KNA', 'St. Kitts & Nevis'),
  ('KOR', 'South Korea'), ('KWT', 'Kuwait'), ('LAO', 'Laos'), ('LBN', 'Lebanon'), ('LBR', 'Liberia'),
  ('LBY', 'Libya'), ('LCA', 'St. Lucia'), ('LIE', 'Liechtenstein'), ('LKA', 'Sri Lanka'), ('LSO', 'Lesotho'),
  ('LTU', 'Lithuania'), ('LUX', 'Luxembourg'), ('LVA', 'Latvia'), ('MAC', 'Macao SAR China'),
  ('MAF', 'St. Martin'), ('MAR', 'Morocco'), ('MCO', 'Monaco'), ('MDA', 'Moldova'), ('MDG', 'Madagascar'),
  ('MDV', 'Maldives'), ('MEX', 'Mexico'), ('MHL', 'Marshall Islands'), ('MKD', 'North Macedonia'),
  ('MLI', 'Mali'), ('MLT', 'Malta'), ('MMR', 'Myanmar (Burma)'), ('MNE', 'Montenegro'), ('MNG', 'Mongolia'),
  ('MNP', 'Northern Mariana Islands'), ('MOZ', 'Mozambique'), ('MRT', 'Mauritania'), ('MSR', 'Montserrat'),
  ('MTQ', 'Martinique'), ('MUS', 'Mauritius'), ('MWI', 'Malawi'), ('MYS', 'Malaysia'), ('MYT', 'Mayotte'),
  ('NAM', 'Namibia'), ('NCL', 'New Caledonia'), ('NER', 'Niger'), ('NFK', 'Norfolk Island'),
  ('NGA', 'Nigeria'), ('NIC', 'Nicaragua'), ('NIU', 'Niue'), ('NLD', 'Netherlands'), ('NOR', 'Norway'),
  ('NPL', 'Nepal'), ('NRU', 'Nauru'), ('NZL', 'New Zealand'), ('OMN', 'Oman'), ('PAK', 'Pakistan'),
  ('PAN', 'Panama'), ('PCN', 'Pitcairn Islands'), ('PER', 'Peru'), ('PHL', 'Philippines'), ('PLW', 'Palau'),
  ('PNG', 'Papua New Guinea'), ('POL', 'Poland'), ('PRI', 'Puerto Rico'), ('PRK', 'North Korea'),
  ('PRT', 'Portugal'), ('PRY', 'Paraguay'), ('PSE', 'Palestinian Territories'), ('PYF', 'French Polynesia'),
  ('QAT', 'Qatar'), ('REU', 'Réunion'), ('ROU', 'Romania'), ('RUS', 'Russia'), ('RWA', 'Rwanda'),
  ('SAU', 'Saudi Arabia'), ('SDN', 'Sudan'), ('SEN', 'Senegal'), ('SGP', 'Singapore'),
  ('SGS', 'South Georgia & South Sandwich Islands'), ('SHN', 'St. Helena'), ('SJM', 'Svalbard & Jan Mayen'),
  ('SLB', 'Solomon Islands'), ('SLE', 'Sierra Leone'), ('SLV', 'El Salvador'), ('SMR', 'San Marino'),
  ('SOM', 'Somalia'), ('SPM', 'St. Pierre & Miquelon'), ('SRB', 'Serbia'), ('SSD', 'South Sudan'),
  ('STP', 'São Tomé & Príncipe'), ('SUR', 'Suriname'), ('SVK', 'Slovakia'), ('SVN', 'Slovenia'),
  ('SWE', 'Sweden'), ('SWZ', 'Eswatini'), ('SXM', 'Sint Maarten'), ('SYC', 'Seychelles'), ('SYR', 'Syria'),
  ('TCA', 'Turks & Caicos Islands'), ('TCD', 'Chad'), ('TGO', 'Togo'), ('THA', 'Thailand'),
  ('TJK', 'Tajikistan'), ('TKL', 'Tokelau'), ('TKM', 'Turkmenistan'), ('TLS', 'Timor-Leste'),
  ('TON', 'Tonga'), ('TTO', 'Trinidad & Tobago'), ('TUN', 'Tunisia'), ('TUR', 'Turkey'), ('TUV', 'Tuvalu'),
  ('TWN', 'Taiwan'), ('TZA', 'Tanzania'), ('UGA', 'Uganda'), ('UKR', 'Ukraine'),
  ('UMI', 'U.S. Outlying Islands'), ('URY', 'Uruguay'), ('USA', 'United States'), ('UZB', 'Uzbekistan'),
  ('VAT', 'Vatican City'), ('VCT', 'St. Vincent & Grenadines'), ('VEN', 'Venezuela'),
  ('VGB', 'British Virgin Islands'), ('VIR', 'U.S. Virgin Islands'), ('VNM', 'Vietnam'), ('VUT', 'Vanuatu'),
  ('WLF', 'Wallis & Futuna'), ('WSM', 'Samoa'), ('YEM', 'Yemen'), ('ZAF', 'South Africa'), ('ZMB', 'Zambia'),
  ('ZWE', 'Zimbabwe');

INSERT IGNORE INTO users (login, email) VALUES ('admin', 'admin@localhost'), ('system', NULL);

-- The default feeds the collectors look up by name and module: the Twitter feed receiving the
-- tweets no other feed claims (named query Feed.lostAndFound), the Pastebin and Zone-H archives.
INSERT INTO feed (name, description, status, creation_date, module_id, category_id, broadcaster_category_id,
    broadcaster_id)
  SELECT d.name, d.description, 1, NOW(), m.id, fc.id, c.id, b.medium_id
  FROM (SELECT 'Lost and found' AS name, 'Tweets no feed claims' AS description, 'Twitter' AS module,
          'Micro Blogging' AS category, 'Twitter' AS broadcaster
        UNION ALL SELECT 'Pastebin Archives', 'Pastes of the Pastebin archive', 'Pastebin', 'Pastebin', 'Pastebin.com'
        UNION ALL SELECT 'Zone-H Archives', 'Defacements reported to Zone-H', 'Zone-H', 'Website', 'None') d
  JOIN module m ON m.name = d.module
  JOIN feed_category fc ON fc.name = 'None'
  LEFT JOIN broadcaster_category c ON c.name = d.category
  LEFT JOIN medium_entity b ON b.name = d.broadcaster
  WHERE NOT EXISTS (SELECT 1 FROM feed f WHERE f.name = d.name AND f.module_id = m.id);
