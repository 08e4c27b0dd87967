-- Schema of assets/locations08.sqlite, the empty database DatabaseHelper copies on first run:
--   sqlite3 src/main/assets/locations08.sqlite < src/main/sql/locations08.sql
CREATE TABLE locations (
    _id INTEGER PRIMARY KEY,
    title TEXT, description TEXT, suburb TEXT, city TEXT, country TEXT,
    latitude REAL, longitude REAL, logo TEXT, owner TEXT, telephone TEXT, website TEXT,
    featured TEXT, status TEXT, last_update TEXT, type TEXT, ssid TEXT,
    distance REAL NOT NULL DEFAULT 0
);
CREATE TABLE faqs (
    _id INTEGER PRIMARY KEY,
    question TEXT, answer TEXT, sort_order INTEGER, last_update TEXT
);
