-- The accounts whose fields cmd/set_user sets.
CREATE TABLE IF NOT EXISTS account (
	id INT PRIMARY KEY,
	diamo INT NOT NULL DEFAULT 0,
	type INT NOT NULL DEFAULT 0,
	mng INT NOT NULL DEFAULT 0
);
