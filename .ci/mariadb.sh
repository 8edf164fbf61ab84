#!/usr/bin/env bash
# The management console's database (README, "Management console"): MariaDB from Debian's packages, installed where
# missing, started, with the user cosmic / Cosmic@123456 that the tests and the host data (cosmic_sys_dbUser,
# cosmic_sys_dbPassword) use; it may create databases.
set -euo pipefail
if ! dpkg -s mariadb-server mariadb-client >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq -o DPkg::Lock::Timeout=300 mariadb-server mariadb-client
fi
service mariadb start
mysql -e "CREATE USER IF NOT EXISTS 'cosmic'@'localhost' IDENTIFIED BY 'Cosmic@123456';
  GRANT ALL PRIVILEGES ON *.* TO 'cosmic'@'localhost';"
