<?php
// Placeholder for the phpFileManager download that the web stand-in serves
echo "phpFileManager placeholder on " . $_SERVER["SERVER_PORT"];
